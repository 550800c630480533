/*
 * Acts as a two-argument callback that, when its result code is 1, starts an Updater download of
 * the APK at the app info's URL; any other code does nothing.
 */
package com.hospital.common.webview

import com.chiclam.android.updater.Updater
import com.chiclam.android.updater.UpdaterConfig
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.entry.AppInfo

internal class DownloadApkAction(private val downloadApkCallback: DownloadApkCallback, private val info: AppInfo) : (Int, Any?) -> Unit {
    override fun invoke(result: Int, value: Any?) {
        if (result == 1) {
            val config = UpdaterConfig.Builder(downloadApkCallback.handler.activity)
                    .setTitle(downloadApkCallback.handler.activity.getString(if (AppManager.appType == 1) R.string.app_patient_name else R.string.app_doctor_name))
                    .setDescription(downloadApkCallback.handler.activity.getString(R.string.system_download_description))
                    .setFileUrl(info.apk_url)
                    .setCanMediaScanner(true)
                    .setAllowedNetworkTypes(3)
                    .build()
            // Logging is switched off before the download starts.
            Updater.get().showLog(false).download(config)
        }
    }

}
