package com.hospital.common.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtils {
    // GMT+8: the call timer adds 16 h to start at 00:00:00
    val TIME_SDF = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("GMT+8") }
    val DEFAULT_SDF = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /** "yyyy-MM-dd HH:mm:ss" to milliseconds; -1 when the text does not parse */
    fun string2Milliseconds(time: String): Long = try {
        DEFAULT_SDF.parse(time).time
    } catch (e: ParseException) {
        -1
    }

    fun milliseconds2String(milliseconds: Long, format: SimpleDateFormat = DEFAULT_SDF): String =
            format.format(Date(milliseconds))

    /** 时长 "HH:mm:ss" */
    fun duration2String(milliseconds: Long): String =
            String.format("%02d:%02d:%02d", milliseconds / 3600000, milliseconds / 60000 % 60, milliseconds / 1000 % 60)
}
