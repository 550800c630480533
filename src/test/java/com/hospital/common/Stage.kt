package com.hospital.common

import android.Manifest
import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.hospital.common.activity.MainActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.util.SPUtils
import com.hospital.standin.ApiStandIn
import com.netease.nimlib.sdk.NIMClient
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The test side of a run: the API stand-in, the app pointed at it through its own settings
 * (versionType 99 with the saved urls, as TestActivity saves them), a saved login, and looper helpers.
 */
class Stage(userId: Int = if (AppManager.appType == 1) 1 else 2) {
    val app: Application = RuntimeEnvironment.getApplication()
    val api = ApiStandIn().start()
    val user = api.user(userId)
    var main: ActivityController<MainActivity>? = null

    init {
        NIMClient.standInReset()
        SPUtils.putBase(app, "webUrl", api.url + "web/")
        SPUtils.putBase(app, "interfaceUrl", api.url)
        SPUtils.putBase(app, "robotUrl", api.url + "v1/message")
        AppManager.versionType = 99
        LoginManager.saveInfo(app, JSONObject().put("id", user["id"]).put("token", user["token"])
                .put("accid", user["accid"]).put("yx_token", user["yx_token"]))
    }

    fun grantAll() = shadowOf(app).grantPermissions(*ALL)

    /** MainActivity created as the launcher starts it */
    fun start(): MainActivity {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        return main!!.get()
    }

    val web: BridgeWebView get() = main!!.get().findViewById(R.id.bdWebView)
    val loadedUrl: String? get() = shadowOf(web.view as WebView).lastLoadedUrl

    /** The page sends a bridge message; returns the reply the page gets (null: none yet) */
    fun page(handler: String, data: Any? = null): () -> String? {
        val id = "cb" + (++calls)
        val msg = JSONObject().put("handlerName", handler).put("callbackId", id)
        if (data != null) msg.put("data", data)
        web.pageInterface.send(msg.toString())
        idle()
        return {
            web.messagesToPage.map { JSONObject(it.substringAfter("(").substringBeforeLast(")")) }
                    .firstOrNull { it.optString("responseId") == id }?.optString("responseData")
        }
    }

    fun finish() {
        main?.pause()?.stop()?.destroy()
        api.stop()
    }

    companion object {
        private var calls = 0
        val ALL = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Idles the main looper until the condition holds (work arrives from real background threads) */
        fun until(seconds: Int = 10, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                idle()
                Thread.sleep(10)
            }
        }
    }
}
