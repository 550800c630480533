/*
 * Clears and measures the app's cache directories, and both operations use the same directory
 * list.
 */
package com.hospital.common.util

import android.content.Context
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The app's caches: cacheDir and externalCacheDir.
 */
object CacheUtil {
    /**
     * The external cache may be absent, and listOfNotNull drops it.
     */
    private fun dirs(context: Context) = listOfNotNull(context.cacheDir, context.externalCacheDir)

    fun clearAllCache(context: Context) {
        // Only the entries inside each directory are deleted; the directories themselves stay.
        dirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /** e.g. "0KB", "12.5KB", "1.2MB" */
    fun getTotalCacheSize(context: Context): String {
        val kb = dirs(context).sumOf { dir -> dir.walk().filter(File::isFile).sumOf { it.length() } } / 1024.0
        if (kb < 1) return "0KB"
        val (size, unit) = when {
            kb < 1024 -> kb to "KB"
            kb < 1024 * 1024 -> kb / 1024 to "MB"
            else -> kb / 1024 / 1024 to "GB"
        }
        // For example, 1,572,864 bytes is 1536 KB, so 1.5 and "1.5MB"; 2048 KB becomes 2.0,
        // printed as "2MB" once trailing zeros are stripped.
        return BigDecimal(size).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + unit
    }
}
