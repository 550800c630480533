package com.hospital.common.entry

/**
 * A doctor as the patient sees it. ask_status 1 = online; has_many_record = the patient's
 * consultation records with this doctor (type 2 audio / 3 video, time in minutes left).
 */
data class DoctorDetail(
    val id: Int,
    val name: String,
    val head_pic: String?,
    val ask_status: Int?,
    val has_many_record: List<Record>
) {
    data class Record(val id: Int, val type: Int, val time: Int)
}
