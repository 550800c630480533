/*
 * Scans each batch of incoming IM messages for custom messages whose JSON content has the
 * consultation-entry type and a data field. It parses data into TeamChatData and opens
 * MultiAVChatActivity from the current activity.
 */
package com.hospital.common.webview

import com.google.gson.Gson
import com.hospital.common.activity.chat.MultiAVChatActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.entry.TeamChatData
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import org.json.JSONObject

/**
 * 收到会诊邀请（自定义消息 type 2001，data 为会诊数据）时以成员身份进入多人会诊
 */
object IncomingMessageObserver : Observer<List<IMMessage>> {
    override fun onEvent(messages: List<IMMessage>) {
        for (message in messages) {
            // Content that does not start with "{" is skipped before JSONObject ever parses it.
            if (message.msgType != MsgTypeEnum.custom || message.content?.startsWith("{") != true) continue
            val json = JSONObject(message.content)
            if (json.optInt("type") != Msg.CUSTOM_ENTER_CONSULTATION || !json.has("data")) continue
            val teamChatData = Gson().fromJson(json.getString("data"), TeamChatData::class.java)
            teamChatData.is_sponsor = false
            // With no current activity, the invitation is dropped.
            AppManager.activity?.let { MultiAVChatActivity.start(it, teamChatData) }
        }
    }
}
