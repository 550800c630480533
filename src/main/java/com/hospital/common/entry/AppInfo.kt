package com.hospital.common.entry

/**
 * 最新版本: version name (e.g. "1.2.0"), update notes, apk download url.
 */
data class AppInfo(val version: String, val content: String?, val apk_url: String)
