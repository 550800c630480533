package com.hospital.common.entry

/**
 * CA 注册结果
 */
data class RegisterCABack(val user_id: String?, val status: Int?)
