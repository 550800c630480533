/*
 * Wraps one prescription order; its nested prescription carries the patient and medicine details.
 */
package com.hospital.common.entry

/**
 * 处方订单详情
 */
data class MedicineDetail(val data: Order) {
    data class Order(
        val id: Int,
        val created_at: String,
        val pay_amount: String,
        val belongs_to_prescription: Prescription
    )
}
