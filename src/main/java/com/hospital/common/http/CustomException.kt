package com.hospital.common.http

/**
 * A failed server answer (envelope code other than 200), carrying the server's msg.
 */
class CustomException(val msg: String) : RuntimeException(msg)
