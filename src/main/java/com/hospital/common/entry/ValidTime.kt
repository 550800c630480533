package com.hospital.common.entry

/**
 * 会诊结束时间: end time "yyyy-MM-dd HH:mm:ss" and the minutes left.
 */
data class ValidTime(val end_time: String?, val remain_time: Int)
