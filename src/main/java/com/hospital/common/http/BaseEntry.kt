package com.hospital.common.http

/**
 * The API envelope: code 200 is success, any other code a failure with msg.
 */
data class BaseEntry<T>(val code: Int, val msg: String, val data: T?)
