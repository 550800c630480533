package com.hospital.common.entry

/**
 * A post of the doctors' circle with its likes and comments.
 */
data class DynamicDetail(
    val id: Int,
    val u_id: Int,
    val name: String,
    val head_pic: String?,
    val content: String,
    val image: List<String>?,
    val created_at: String,
    val has_many_collect: List<HasManyCollect>?,
    val has_many_comment: List<DynamicComment>?
)
