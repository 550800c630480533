/*
 * Debounces taps using one shared last view and time. A different view always passes, and rejected
 * taps do not extend the 1 s window.
 */
package com.hospital.common.util

import android.os.SystemClock
import android.view.View

object AntiShakeUtils {
    private var lastView: View? = null
    private var lastTime = 0L

    /** True for the same view again within 1 s */
    fun isInvalidClick(view: View): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (view == lastView && now - lastTime < 1000) return true
        lastView = view
        lastTime = now
        return false
    }
}
