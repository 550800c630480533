/*
 * Data holder for a prescription that Gson fills through Api. Prices stay strings as received, and
 * only status is nullable.
 */
package com.hospital.common.entry

/**
 * 处方 (list item, and the detail inside MedicineDetail). sex 1 男 / 2 女.
 */
data class Prescription(
    val id: Int,
    val status: Int?,
    val name: String,
    val age: Int,
    val sex: Int,
    val is_pregnant: Int,
    val hos_number: String,
    val illness: String,
    val d_advice: String,
    val created_at: String,
    val belongs_to_doctor: SimpleUser,
    val belongs_to_admin: SimpleUser,
    val has_many_medicine: List<Medicine>
) {
    /**
     * One prescribed medicine line: num is a count, while p_price stays a string.
     */
    data class Medicine(
        val m_name: String,
        val m_specs: String,
        val m_unit: String,
        val num: Int,
        val p_price: String,
        val m_usage: String
    )
}
