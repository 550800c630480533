/*
 * Group chat for a consultation or ward round. chatAccounts holds every member except the user, so
 * after the server accepts a message NIM sends it to each member. module_type picks the titles and
 * the confirm dialog type. Only the sponsor sees the end button. After confirmation it ends the
 * session, posts MSG_END_CONSULTATION with chatId on RxBus and closes.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.http.Api
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum

/**
 * 图文会诊/查房: 团队的消息发给每个成员; 发起人可结束
 */
class TextConsultationActivity : IMBaseActivity2() {
    /**
     * A missing extra means consultation (1).
     */
    private val moduleType by lazy { intent.getIntExtra("module_type", 1) }
    private val chatId by lazy { intent.getStringExtra("chat_id") ?: "" }
    override val chatAccounts by lazy {
        // Dropping the user's own account keeps NIM messages from going to oneself and limits
        // receiveObserver to other members' sessions.
        intent.getStringArrayExtra("accounts").orEmpty().filter { it != LoginManager.yx_account }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // module_type 1 会诊, 其他查房
        findViewById<TextView>(R.id.toolbarTitle).text = if (moduleType == 1) "会诊" else "查房"
        if (intent.getBooleanExtra("is_sponsor", false)) {
            val end = findViewById<TextView>(R.id.toolbarSubtitle)
            end.text = if (moduleType == 1) "结束会诊" else "结束查房"
            end.visibility = View.VISIBLE
            end.setOnClickListener { endConsultation() }
        }
        updateMessageList(0)
    }

    private fun endConsultation() {
        val dialog = ConfirmDialog()
        // Dialog type 3 for consultation, 4 for ward round.
        dialog.arguments = Bundle().apply { putInt("type", if (moduleType == 1) 3 else 4) }
        dialog.setListener { i, _ ->
            if (i == 1) Api.endConsultation(moduleType, chatId, {
                // Tells other screens this chatId has ended before closing.
                RxBus.getDefault().post(Msg(Msg.MSG_END_CONSULTATION, chatId))
                finish()
            }, ::toastError)
        }.show(supportFragmentManager, "ConfirmDialog")
    }

    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        // chat_id must be numeric here, since it is converted with toInt().
        Api.sendConsultationMessage(chatId.toInt(), moduleType, content, typeCode(msgTypeEnum),
            { sendNIMMessage(msgTypeEnum, content, ext) }, ::toastError)
    }

    override fun updateMessageList(type: Int) {
        // Outgoing when the sender id equals the logged-in user's id.
        loadMessages(type, { it.belongs_to_send?.id == LoginManager.id }) { page, size, cb ->
            Api.getMessageList(chatId, page, size, cb)
        }
    }

    companion object {
        fun start(activity: Activity, isSponsor: Boolean, moduleType: Int, roomId: String, chatId: String, accounts: Array<String>) {
            val intent = Intent(activity, TextConsultationActivity::class.java)
            intent.putExtra("is_sponsor", isSponsor)
            intent.putExtra("module_type", moduleType)
            intent.putExtra("chat_id", chatId)
            intent.putExtra("accounts", accounts)
            activity.startActivity(intent)
        }
    }
}
