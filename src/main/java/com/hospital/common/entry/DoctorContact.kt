package com.hospital.common.entry

/**
 * A colleague found by searchDoctor.
 */
data class DoctorContact(val id: Int, val name: String, val head_pic: String?, val accid: String?)
