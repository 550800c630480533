package com.hospital.common.entry

/**
 * A chat message kept by the server. type 1: text, 2: image; class_2 is the sender's app type
 * (1 patient, 2 doctor).
 */
data class Message(
    val id: Int,
    val type: Int,
    val class_2: Int,
    val content: String,
    val created_at: String,
    val belongs_to_send: SimpleUser?
)
