package com.hospital.common.entry

/**
 * The logged-in doctor.
 */
data class DoctorInfo(
    val id: Int,
    val name: String,
    val head_pic: String?,
    val accid: String?,
    val good_at: String?,
    val intro: String?,
    val ask_status: Int?
)
