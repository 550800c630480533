package com.hospital.common.entry

/**
 * A user as nested in other entries (belongs_to_send, belongs_to_doctor, ...).
 */
data class SimpleUser(val id: Int, val name: String, val head_pic: String?)
