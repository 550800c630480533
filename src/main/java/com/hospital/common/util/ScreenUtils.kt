/*
 * Converts between dp and px using the display density, and reads the system status bar height.
 */
package com.hospital.common.util

import android.content.Context

object ScreenUtils {
    /**
     * Adding 0.5 before truncating rounds to the nearest value: 15 px at density 2.0 gives 7.5 +
     * 0.5, so 8 dp.
     */
    fun px2dip(context: Context, pxValue: Int): Int =
            (pxValue / context.resources.displayMetrics.density + 0.5f).toInt()

    fun dip2px(context: Context, dpValue: Float): Int =
            (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()

    /** 状态栏高度 (px) */
    fun getStatusHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Gives 0 when the platform has no status_bar_height dimension.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
