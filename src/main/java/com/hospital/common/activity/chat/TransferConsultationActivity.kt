/*
 * Doctor-to-doctor referral chat. It turns on canCall so the tool grid offers a call entry. Each
 * message is posted to the server with toId before being forwarded through NIM, and history is
 * loaded by the referral record id.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.common.LoginManager
import com.hospital.common.http.Api
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum

/**
 * 转诊: 医生之间的消息, 可发起音视频通话
 */
class TransferConsultationActivity : IMBaseActivity2() {
    private val toId by lazy { intent.getIntExtra("to_id", 0) }
    /**
     * Read as an int extra; a missing value gives 0.
     */
    private val recordId by lazy { intent.getIntExtra("record_id", 0) }
    /**
     * Read by the base onCreate when building the tool grid, which adds the call entry.
     */
    override val canCall = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbarTitle).text = "转诊"
        updateMessageList(0)
    }

    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        // Only toId, type code and content go to the server; the NIM send follows on success.
        Api.sendTransferMessage(toId, typeCode(msgTypeEnum), content, { sendNIMMessage(msgTypeEnum, content, ext) }, ::toastError)
    }

    override fun updateMessageList(type: Int) {
        // 医生之间按发送人区分方向
        loadMessages(type, { it.belongs_to_send?.id == LoginManager.id }) { page, size, cb ->
            Api.getTransferMessageList(recordId, page, size, cb)
        }
    }

    companion object {
        fun start(activity: Activity, toId: Int, toAccid: String, recordId: Int) {
            val intent = Intent(activity, TransferConsultationActivity::class.java)
            intent.putExtra("to_id", toId)
            intent.putExtra("to_accid", toAccid)
            intent.putExtra("record_id", recordId)
            activity.startActivity(intent)
        }
    }
}
