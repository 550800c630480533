package com.hospital.common.entry

/**
 * A doctor's circle cover image.
 */
data class DoctorBackgroundInfo(val id: Int, val friend_image: String?)
