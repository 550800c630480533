/*
 * Reports connectivity from the deprecated activeNetworkInfo. With no active network the result is
 * false.
 */
package com.hospital.common.util

import android.content.Context
import android.net.ConnectivityManager

object NetWorkUtils {
    /** True when the active network is connected */
    @Suppress("DEPRECATION")
    fun checkNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
