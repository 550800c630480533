package com.hospital.common.entry

/**
 * 上传文件结果: the file's url.
 */
data class UploadFile(val url: String)
