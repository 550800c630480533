package com.hospital.common.entry

/**
 * One page of a list.
 */
data class Page<T>(val current_page: Int?, val last_page: Int?, val total: Int?, val data: List<T>)
