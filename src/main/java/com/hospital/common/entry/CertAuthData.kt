package com.hospital.common.entry

/**
 * 实名认证: the verify service's certify id and url.
 */
data class CertAuthData(val certify_id: String, val url: String)
