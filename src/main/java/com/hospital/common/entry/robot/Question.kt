package com.hospital.common.entry.robot

/**
 * 机器人问题: q = the user's text, user_id = who asks.
 */
data class Question(val q: String, val user_id: String)
