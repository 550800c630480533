package com.hospital.common.activity.chat

import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum

/**
 * 聊天列表的一条消息; id 0 是刚发出、服务器列表里还没取回的消息
 */
data class ChatMessage(
    val id: Int,
    val type: MsgTypeEnum,
    val direct: MsgDirectionEnum,
    val portrait: String,
    val time: Long,
    val content: String,
    val ext: Any?
)
