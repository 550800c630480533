package com.hospital.common.entry

/**
 * A like on a post.
 */
data class HasManyCollect(val id: Int, val u_id: Int, val name: String)
