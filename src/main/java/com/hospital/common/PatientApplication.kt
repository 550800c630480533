/*
 * Stores the app type, 1 by default, in AppManager. Then it initialises AppManager and
 * DownloadManager with this Application when the process is created.
 */
package com.hospital.common

import android.app.Application
import com.hospital.common.common.AppManager
import com.hospital.common.common.DownloadManager

/**
 * 患者端启动:设置 appType 并初始化公共模块
 */
open class PatientApplication(private val type: Int = 1) : Application() {
    override fun onCreate() {
        super.onCreate()
        AppManager.appType = type
        AppManager.init(this)
        DownloadManager.init(this)
    }
}
