package com.hospital.common.entry

/**
 * 直播礼物
 */
data class Gift(val id: Int, val name: String, val image: String, val price: Double)
