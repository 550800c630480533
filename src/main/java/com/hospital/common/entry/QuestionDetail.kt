package com.hospital.common.entry

/**
 * 咨询: the patient's question; status 1 = open.
 */
data class QuestionDetail(
    val id: Int,
    val content: String,
    val image: List<String>?,
    val status: Int,
    val created_at: String,
    val belongs_to_send: SimpleUser?
)
