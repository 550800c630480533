/*
 * Receives the server's AppInfo and compares its version with the installed one. Only a strictly
 * newer version opens the ConfirmDialog, whose listener, DownloadApkAction, gets this callback and
 * the info.
 */
package com.hospital.common.webview

import android.os.Bundle
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.entry.AppInfo
import com.hospital.common.util.AppUtils

/**
 * 服务器版本比安装的新时询问是否更新，确定后由 DownloadApkAction 下载
 */
internal class DownloadApkCallback(val handler: MyJavaScriptHandler) : (AppInfo) -> Unit {
    override fun invoke(info: AppInfo) {
        if (!isNewer(info.version, AppUtils.getVersionName(handler.activity))) return
        val dialog = ConfirmDialog()
        dialog.arguments = Bundle().apply {
            putInt("type", 100)
            // The server's content is added on a new line only when it is not null.
            putString("content", "发现新版本${info.version}，是否更新？" + (info.content?.let { "\n$it" } ?: ""))
        }
        dialog.setListener(DownloadApkAction(this, info)).show(handler.activity.supportFragmentManager, "ConfirmDialog")
    }

    /** 按点分的数字逐段比较，如 1.10.0 比 1.9.2 新 */
    private fun isNewer(version: String, installed: String): Boolean {
        // A segment that is not a number counts as 0.
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = installed.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            // "1.10.0" against "1.9.2" gives 10 - 9 = 1 in the second segment, so it is newer.
            // "2.0" against "2.0.0" pads with 0, finds no difference and gives false.
            if (diff != 0) return diff > 0
        }
        return false
    }
}
