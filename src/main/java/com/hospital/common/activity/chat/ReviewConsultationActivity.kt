/*
 * Shows a chat screen for a prescription-review consultation, with the message history loaded from
 * the server through Api instead of from the IM history. The chat partner and record come from the
 * intent extras that start() writes and the lazy fields read back. onCreate changes the toolbar by
 * AppManager.appType: type 1 gets audio/video buttons and prescription tips, and any other type
 * gets prescribing and record shortcuts. Outgoing messages are first stored through
 * Api.sendReviewMessage and only then sent over NIM. History paging keeps shared state in lastPage
 * so that the two concurrent page requests of an older-history load can be paired.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.activity.record.CheckReportListActivity
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.entry.Message
import com.hospital.common.entry.Page
import com.hospital.common.http.Api
import com.hospital.common.http.CustomException
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.vise.log.ViseLog
import kotlinx.android.synthetic.main.activity_review_consultation.*
import kotlinx.android.synthetic.main.item_tip_consultation.view.*
import org.json.JSONObject

class ReviewConsultationActivity : IMBaseActivity2() {

    /**
     * Each id falls back to 0 when its extra is absent, and record_id 0 is then passed on to every
     * Api call.
     */
    private val to_id by lazy { intent.getIntExtra("to_id", 0) }
    private val record_id by lazy { intent.getIntExtra("record_id", 0) }
    private val prescription_state by lazy { intent.getIntExtra("prescription_state", 0) }
    private val prescription_id by lazy { intent.getIntExtra("prescription_id", 0) }

    companion object {
        /**
         * Also puts session_type 1 and to_accid, which this class never reads itself.
         */
        fun start(
            activity: Activity,
            toId: Int,
            to_accid: String,
            recordId: Int,
            prescriptionState: Int,
            prescriptionId: Int
        ) {
            val intent = Intent(activity, ReviewConsultationActivity::class.java)
            intent.putExtra("to_id", toId)
            intent.putExtra("to_accid", to_accid)
            intent.putExtra("record_id", recordId)
            intent.putExtra("prescription_state", prescriptionState)
            intent.putExtra("prescription_id", prescriptionId)
            intent.putExtra("session_type", 1)
            activity.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbarTitle.text = ""
        toolbarBack.setOnClickListener { finish() }

        // Only tip type 2 is acted on. It carries a new prescription status and id, so the banner
        // follows live status changes after the screen has opened.
        setOnTipComming {
            val data = JSONObject(it)
            ViseLog.d(data)
            when (data["type"].toString().toInt()) {
                2 -> {
                    showTip(data["status"].toString().toInt(),data.optInt("prescription_id"))
                }
            }
        }
        // Shows the status that was passed in at launch, before any tip arrives.
        showTip(prescription_state,prescription_id)


        if (AppManager.appType == 1) {
            audioChat.visibility = View.VISIBLE
            videoChat.visibility = View.VISIBLE
            audioChat.setOnClickListener { audioChat(3) }
            videoChat.setOnClickListener { videoChat(3) }
        } else {
            audioChat.visibility = View.GONE
            videoChat.visibility = View.GONE

            // Prescribing hands record_id to an RxBus subscriber and then closes this chat.
            setActionButtonClickListener {
                RxBus.getDefault().post(Msg(Msg.MSG_PRESCRIBE, record_id))
                finish()
            }
            toolbarSubtitle.visibility = View.GONE
            medicalCase.visibility = View.VISIBLE
            medicalCase.setOnClickListener {
                val intent = Intent(this, PatientCaseListActivity::class.java)
                intent.putExtra("patientId",to_id)
                startActivity(intent)
            }
            medicalImage.visibility = View.VISIBLE
            medicalImage.setOnClickListener {
                val intent = Intent(this, CheckReportListActivity::class.java)
                intent.putExtra("patientId",to_id)
                startActivity(intent)
            }
        }

        // Type 0 loads the newest 20 messages as the first page.
        updateMessageList(0)
    }

    /**
     * Status 0 and any app type other than 1 show nothing. The tip view is inflated only on the
     * first call, so later calls only rewrite its text. A status other than 1 or 2 leaves an
     * inflated view whose text is not set here.
     */
    private fun showTip(status:Int,prescriptionId:Int){
        if (status == 0) return
        if (AppManager.appType != 1) return
        if (tipContainer.childCount == 0) {
            tipContainer.addView(
                LayoutInflater.from(this).inflate(R.layout.item_tip_consultation, null)
            )
        }
        when (status) {
            1 -> {
                tipContainer.consultationTip.text = "医师已为您开具处方,请等待审核"
                tipContainer.lookConsultation.visibility = View.GONE
            }
            // An approved prescription ends the chat and lets the user open the details through
            // RxBus by prescriptionId.
            2 -> {
                setCanChat(false)
                setCannotChatTip("处方已审核")
                tipContainer.consultationTip.text = "您的处方已通过审核,请查看"
                tipContainer.lookConsultation.visibility = View.VISIBLE
                tipContainer.lookConsultation.setOnClickListener {
                    RxBus.getDefault().post(Msg(Msg.MSG_PRESCRIPTION_DETAIL, prescriptionId))
                    finish()
                }
            }
        }
    }

    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {

        // The NIM message is sent only after the server has accepted the review message, so the
        // server copy comes first.
        val success = { reply: Any? ->
            sendNIMMessage(msgTypeEnum, content, ext)
        }

        // Only CustomException produces a toast. Any other failure is dropped, and nothing is sent
        // over NIM.
        val error = { e: Throwable ->
            if (e is CustomException) {
                ToastUtil.showToast(this, e.msg)
            }
            Unit
        }

        // Text maps to 1 and image maps to 2. Every other message kind is stored as 0.
        val type: Int
        when (msgTypeEnum) {
            MsgTypeEnum.text -> type = 1
            MsgTypeEnum.image -> type = 2
            else -> type = 0
        }
        Api.sendReviewMessage(to_id, type, content, record_id, success, error)
    }

    override fun updateMessageList(type: Int) {
        val pageNum: Int
        val pageSize: Int
        // Type 0 loads the first page, type 1 loads older history, and type 2 loads the newest
        // messages. Any other type requests one very large page, but the success callback has no
        // branch for it, so the result is ignored.
        when (type) {
            0 -> {
                pageNum = 1
                pageSize = 20
            }
            1 -> {
                pageSize = 25
                // Worked example: with 30 messages shown, (30+20)/25 = 2, so pages 2 and 3 of size
                // 25 are requested. They cover items 26 to 75. With 5 messages shown, (5+20)/25 =
                // 1.
                pageNum = (currentMessageCount() + 20) / pageSize
            }
            2 -> {
                pageNum = 1
                pageSize = 10
            }
            else -> {
                pageNum = 1
                pageSize = 999999
            }
        }

        val success: (Page<Message>) -> Unit = { it: Page<Message> ->
            when (type) {
                0 -> {
                    val list = ArrayList<ChatMessage>()
                    it.data.forEach {
                        list.add(mapToChatMessage(it))
                    }
                    updateBaseMessageList(type, list)
                }
                1 -> {
                    // The first of the two pages to arrive is parked in lastPage until its partner
                    // comes back.
                    if (lastPage == null) {
                        lastPage = it
                    } else {
                        val merged = ArrayList<Message>()
                        // The pages are joined in ascending current_page order, whatever order
                        // they arrived in.
                        if (lastPage!!.current_page!! < it.current_page!!) {
                            merged.addAll(lastPage!!.data)
                            merged.addAll(it.data)
                        } else {
                            merged.addAll(it.data)
                            merged.addAll(lastPage!!.data)
                        }

                        val result = ArrayList<ChatMessage>()
                        val lastMsgId = firstMsgId()
                        var range = false
                        // Keeps up to 20 messages that follow firstMsgId() in the merged list, not
                        // counting that message itself. If that id is not present in either page,
                        // nothing is added.
                        merged.forEach {
                            if (it.id == lastMsgId) {
                                range = true
                            }
                            if (range) {
                                if (it.id != lastMsgId) {
                                    if (result.size < 20) {
                                        result.add(mapToChatMessage(it))
                                    }
                                }
                            }
                        }
                        updateBaseMessageList(type, result)
                        // Clears the pair so that the next load starts fresh.
                        lastPage = null
                    }
                }
                2 -> {
                    val result = ArrayList<ChatMessage>()
                    val lastMsgId = lastMsgId()
                    var range = false
                    // Takes messages from the top of the page until lastMsgId() is reached,
                    // stopping before it. If that id is absent, the whole page of 10 is taken.
                    it.data.forEach {
                        if (it.id == lastMsgId) {
                            range = true
                        }
                        if (!range) {
                            if (it.id != lastMsgId) {
                                if (result.size < 20) {
                                    result.add(mapToChatMessage(it))
                                }
                            }
                        }
                    }

                    updateBaseMessageList(type, result)
                }
            }
        }

        // 新的一对请求不与上一对未配上的结果合并
        if (type == 1) lastPage = null
        Api.getReviewMessageList(record_id, pageNum, pageSize, success)
        if (type == 1) { //同时请求下一页
            Api.getReviewMessageList(record_id, pageNum + 1, pageSize, success)
        }
    }

    /**
     * Holds the unmatched half of a type 1 request pair. It is set and cleared only in
     * updateMessageList.
     */
    private var lastPage: Page<Message>? = null
    /**
     * Turns a server record into a ChatMessage. Type 1 becomes text and every other type becomes
     * image.
     */
    private fun mapToChatMessage(msg: Message): ChatMessage {
        val type: MsgTypeEnum
        val direct: MsgDirectionEnum
        val portrait: String
        val time: Long
        val content: String

        if (msg.type == 1) {
            type = MsgTypeEnum.text
        } else {
            type = MsgTypeEnum.image
        }
        // A message whose class_2 equals this app's type is shown as incoming, and any other value
        // is shown as outgoing.
        if (AppManager.appType != msg.class_2) {
            direct = MsgDirectionEnum.Out
        } else {
            direct = MsgDirectionEnum.In
        }

        // A missing sender gives an empty portrait.
        portrait = msg.belongs_to_send?.head_pic ?: ""

        time = TimeUtils.string2Milliseconds(msg.created_at)

        content = msg.content

        // The final argument is passed as null for every message built from the server.
        return ChatMessage(msg.id, type, direct, portrait, time, content, null)
    }


    /**
     * Supplies the layout whose views onCreate and showTip use.
     */
    override fun getLayoutResource(): Int = R.layout.activity_review_consultation
}
