/*
 * Question-and-answer consultation chat built on IMBaseActivity2. On open it loads the question by
 * recordId and shows it as a tip, and it closes input unless status is 1. The end button asks for
 * confirmation; doctors (appType 2) only request the end, and others finish directly with code 5.
 * Doctors also get a cancel button. Replies are loaded by question id, or by order when no
 * question id was passed.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.http.Api
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum

/**
 * 图文问诊: 患者的问题和回复; 医生可申请结束或放弃, 患者可结束
 */
class InquiryQuestionActivity : IMBaseActivity2() {
    private val toId by lazy { intent.getIntExtra("to_id", 0) }
    /**
     * Ids arrive as string extras; missing or non-numeric values become 0.
     */
    private val recordId by lazy { intent.getStringExtra("record_id")?.toIntOrNull() ?: 0 }
    /**
     * 0 here switches history loading to the order-based list.
     */
    private val questionId by lazy { intent.getStringExtra("question_id")?.toIntOrNull() ?: 0 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbarTitle).text = "图文问诊"
        // The server question detail decides the tip text and whether input stays open.
        Api.getQuestionDetail(recordId, {
            val tip = LayoutInflater.from(this).inflate(R.layout.item_tip_consultation, null)
            tip.findViewById<TextView>(R.id.consultationTip).text = "问题: ${it.content}"
            findViewById<FrameLayout>(R.id.tipContainer).addView(tip)
            // status 1: 进行中
            if (it.status != 1) closeChat()
        }, ::toastError)
        val end = findViewById<TextView>(R.id.toolbarSubtitle)
        end.text = "结束咨询"
        end.visibility = View.VISIBLE
        end.setOnClickListener {
            confirm(1) {
                // A doctor's request only shows a toast; the chat stays open here.
                if (AppManager.appType == 2) Api.applyFinishQuestion(recordId, { ToastUtil.showToast(this, "已申请结束咨询") }, ::toastError)
                else Api.finishQuestion(recordId, 5, null, { closeChat() }, ::toastError)
            }
        }
        // Only doctors can cancel; success leaves the screen.
        if (AppManager.appType == 2) {
            val cancel = findViewById<TextView>(R.id.toolbarCancel)
            cancel.visibility = View.VISIBLE
            cancel.setOnClickListener { confirm(0) { Api.cancelQuestion(recordId, { finish() }, ::toastError) } }
        }
        // Loads the first page once the toolbar is set up.
        updateMessageList(0)
    }

    /**
     * Also hides both toolbar actions so a closed consultation can't be ended or cancelled again.
     */
    private fun closeChat() {
        setCanChat(false)
        setCannotChatTip("咨询已结束")
        findViewById<View>(R.id.toolbarSubtitle).visibility = View.GONE
        findViewById<View>(R.id.toolbarCancel).visibility = View.GONE
    }

    // ConfirmDialog 0 放弃咨询, 1 结束咨询
    private fun confirm(type: Int, ok: () -> Unit) {
        val dialog = ConfirmDialog()
        dialog.arguments = Bundle().apply { putInt("type", type) }
        // ok runs only when the dialog reports button 1.
        dialog.setListener { i, _ -> if (i == 1) ok() }.show(supportFragmentManager, "ConfirmDialog")
    }

    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        // The server must accept the message, sent with recordId, before it is shown and forwarded
        // through NIM.
        Api.sendQuestionMessage(toId, typeCode(msgTypeEnum), content, recordId, { sendNIMMessage(msgTypeEnum, content, ext) }, ::toastError)
    }

    /**
     * A message counts as outgoing when class_2 differs from this app's type; e.g. with appType 2,
     * class_2 1 is outgoing and class_2 2 incoming.
     */
    override fun updateMessageList(type: Int) {
        // 有问题 id 按问题取回复, 否则按订单
        loadMessages(type, { AppManager.appType != it.class_2 }) { page, size, cb ->
            if (questionId != 0) Api.getAnswerList(questionId, page, size, cb) else Api.getOrderAnswerList(recordId, page, size, cb)
        }
    }

    companion object {
        /**
         * recordId and questionId are passed as strings and parsed on arrival.
         */
        fun start(activity: Activity, chatType: Int, toId: Int, toAccid: String, recordId: String, questionId: String) {
            val intent = Intent(activity, InquiryQuestionActivity::class.java)
            intent.putExtra("to_id", toId)
            intent.putExtra("to_accid", toAccid)
            intent.putExtra("record_id", recordId)
            intent.putExtra("question_id", questionId)
            activity.startActivity(intent)
        }
    }
}
