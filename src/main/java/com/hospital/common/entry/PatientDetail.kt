package com.hospital.common.entry

/**
 * The logged-in patient.
 */
data class PatientDetail(val id: Int, val name: String, val head_pic: String?, val accid: String?)
