/*
 * Customer-service chat that either forwards messages through NIM to a human agent or answers them
 * with the robot API. toAgent is decided from the status extra or AppManager.isToAgent. In robot
 * mode the tools toggle is hidden, and question and answer are added locally as id-0 messages. The
 * pair is then saved on the server. No history is loaded.
 */
package com.hospital.common.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.entry.robot.Question
import com.hospital.common.http.Api
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

/**
 * 客服: 客服在线(status 1)或 AppManager.isToAgent 时经云信发给客服, 否则由机器人回答
 */
class SimpleChatActivity : IMBaseActivity2() {
    private val toId by lazy { intent.getIntExtra("to_id", 0) }
    /**
     * Lazy, so the choice is fixed at first use for the life of this screen.
     */
    private val toAgent by lazy { intent.getIntExtra("status", 0) == 1 || AppManager.isToAgent }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbarTitle).text = intent.getStringExtra("name")
        // 机器人只回答文字
        if (!toAgent) findViewById<View>(R.id.toolsToggle).visibility = View.GONE
    }

    override fun sendMessage(msgTypeEnum: MsgTypeEnum, content: String, ext: Any?) {
        // Agent mode skips any server save and goes straight to NIM.
        if (toAgent) return sendNIMMessage(msgTypeEnum, content, ext)
        // ext is dropped, so the robot path always shows plain text.
        addSentMessage(msgTypeEnum, content, null)
        Api.getRobotAnswer(Question(content, LoginManager.id.toString()), {
            // A null reply is shown as a fixed fallback sentence.
            val answer = it?.text ?: "抱歉，我没有听懂"
            addMessage(ChatMessage(0, MsgTypeEnum.text, MsgDirectionEnum.In, "", System.currentTimeMillis(), answer, null))
            // 保存这次问答
            Api.sendRobotMessage(toId, 1, content, answer, null, {}, ::toastError)
        }, ::toastError)
    }

    // 客服的消息直接显示
    override fun onReceive(list: List<IMMessage>) = list.forEach {
        // Agent messages are appended as they arrive, with id 0 and no portrait, instead of
        // refetching a page.
        addMessage(ChatMessage(0, it.msgType, MsgDirectionEnum.In, "", it.time, it.content, null))
    }

    // 客服聊天不取历史
    override fun updateMessageList(type: Int) = updateBaseMessageList(type, emptyList())

    companion object {
        fun start(activity: Activity, id: Int, accid: String, name: String, status: Int) {
            val intent = Intent(activity, SimpleChatActivity::class.java)
            intent.putExtra("to_id", id)
            intent.putExtra("to_accid", accid)
            intent.putExtra("name", name)
            intent.putExtra("status", status)
            activity.startActivity(intent)
        }
    }
}
