package com.hospital.common.entry

/**
 * A comment on a post; p_id / p_name: the comment replied to.
 */
data class DynamicComment(
    val id: Int,
    val u_id: Int,
    val name: String,
    val content: String,
    val p_id: Int?,
    val p_name: String?,
    val created_at: String
)
