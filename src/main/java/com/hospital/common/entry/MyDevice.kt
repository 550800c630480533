package com.hospital.common.entry

/**
 * A glucose meter the user keeps (type 1 = 血糖仪); mac = the meter's bluetooth address.
 */
data class MyDevice(val id: Int, val type: Int, val name: String, val upload_enable: Boolean, val mac: String)
