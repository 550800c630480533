package com.hospital.common.entry

/**
 * 客服: status 1 = online, cs_status 1 = serving.
 */
data class Agent(val id: Int, val accid: String, val name: String, val status: Int, val cs_status: Int)
