package com.hospital.common

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hospital.common.common.AppManager
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (README): the API stand-in on 127.0.0.1, the app's Application and MainActivity
 * under Robolectric, pointed at the stand-in; prints what the main screen shows and the bridge handlers.
 * Not a test (surefire runs it only when named: -Dtest=AppStart#patient or #doctor).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun patient() = run()

    @Test
    @Config(application = DoctorApplication::class)
    fun doctor() = run()

    private fun run() {
        val stage = Stage()
        println("API stand-in: ${stage.api.url}")
        stage.grantAll()
        val main = stage.start()
        Stage.until { stage.loadedUrl != null && NIMClient.getService(AuthService::class.java).account != null }
        println("app: ${main.getString(if (AppManager.appType == 1) R.string.app_patient_name else R.string.app_doctor_name)} (appType ${AppManager.appType})")
        println("user: ${stage.user["name"]}, IM account ${NIMClient.getService(AuthService::class.java).account}")
        println("page loaded: ${stage.loadedUrl}")
        println("main screen shows:")
        show(main.window.decorView.findViewById(R.id.mainLayout), "  ")
        println("bridge handlers: ${stage.web.handlerNames.sorted().joinToString(", ")}")
        stage.finish()
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) v.resources.getResourceEntryName(v.id) else ""
        println("$indent${v.javaClass.simpleName} $id ${(v as? TextView)?.let { "\"${it.text}${it.hint ?: ""}\"" } ?: ""}")
        if (v is ViewGroup && v !is com.tencent.smtt.sdk.WebView) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
