package com.hospital.common.activity.chat

/**
 * 聊天工具栏的一项: 1 相册, 2 拍照, 3 音视频通话
 */
data class Selection(val id: Int, val name: String, val icon: Int = 0)
