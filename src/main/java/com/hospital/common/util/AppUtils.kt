/*
 * Answers questions about the app's own process and task through ActivityManager, matching by
 * package name; a null context makes both checks return false.
 */
package com.hospital.common.util

import android.app.ActivityManager
import android.content.Context

object AppUtils {
    /**
     * Falls back to an empty string when versionName is null.
     */
    fun getVersionName(context: Context): String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** True when the app's process is not in the foreground */
    fun isAppInBackground(context: Context?): Boolean {
        if (context == null) return false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val process = am.runningAppProcesses?.firstOrNull { it.processName == context.packageName }
        // Having no matching process entry counts as background, so a null process list also gives
        // true.
        return process == null || process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /** Brings the app's task to the front; false when it has none */
    @Suppress("DEPRECATION")
    fun setTopApp(context: Context?): Boolean {
        if (context == null) return false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Looks through at most 100 running tasks for one whose top activity belongs to this
        // package.
        val task = am.getRunningTasks(100).firstOrNull { it.topActivity?.packageName == context.packageName }
                ?: return false
        am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME)
        return true
    }
}
