/*
 * Holds process-wide state for both app flavours. appType picks the patient or doctor host names.
 * The server urls are worked out on every read from a saved versionType, which is either an index
 * into BASE_URL_LIST or 99 for custom urls kept in SPUtils. init must run before any
 * SPUtils-backed property or appCacheDir is read, because they all use context. The main activity
 * registers through initActivity so incoming AVChat calls can open a call screen, and
 * deInitActivity undoes both steps.
 */
package com.hospital.common.common

import android.app.Activity
import android.content.Context
import com.hospital.common.activity.chat.AVBaseActivity
import com.hospital.common.activity.chat.AudioActivity
import com.hospital.common.activity.chat.VideoActivity
import com.hospital.common.util.SPUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import com.netease.nimlib.sdk.avchat.model.AVChatData
import com.netease.nimlib.sdk.uinfo.UserService
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo

/**
 * App-wide state: app type, server settings, the main activity and IM helpers.
 */
object AppManager {
    /** 1: 患者端; 2: 医生端 (set by the Application) */
    var appType = 1
    /**
     * Holds the application context, so keeping it in this object does not keep an activity alive.
     */
    lateinit var context: Context
    /** The MainActivity, kept while the IM login lasts */
    var activity: Activity? = null
    var chatId: Long = 0
    var isToAgent = false
    var unReadAddFriendCount = 0
    var unreadContactMsgCount = 0

    /** url: web front end; interface_url: API base */
    data class ServerUrl(val url: String, val interface_url: String)

    /**
     * A getter, so BASE_URL_LIST follows appType even if appType changes after start-up.
     */
    private val web get() = if (appType == 1) "patient" else "doctor"

    val BASE_URL_LIST: List<ServerUrl>
        get() = listOf(
                ServerUrl("https://$web.yingkang.example.com/", "https://api.yingkang.example.com/"), // 正式
                ServerUrl("https://test-$web.yingkang.example.com/", "https://test-api.yingkang.example.com/")) // 测试

    /** Index into BASE_URL_LIST; 99 = the custom urls saved by TestActivity */
    var versionType: Int
        get() = SPUtils.getInt(context, "VersionType", 0)
        set(value) = SPUtils.putBase(context, "VersionType", value)

    /**
     * For example, versionType 1 gives the test web url, and 99 gives the saved webUrl with a
     * trailing slash added. Any other value outside the list's two indexes throws
     * IndexOutOfBoundsException.
     */
    val BASE_URL: String
        get() = if (versionType == 99) slash(SPUtils.getString(context, "webUrl")) else BASE_URL_LIST[versionType].url

    val INTERFACE_URL: String
        get() = if (versionType == 99) slash(SPUtils.getString(context, "interfaceUrl")) else BASE_URL_LIST[versionType].interface_url

    private fun slash(url: String?) = url.orEmpty().let { if (it.endsWith("/")) it else "$it/" }

    val appCacheDir: String get() = context.cacheDir.absolutePath

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    // 来电：打开语音或视频通话界面
    private val incomingCallObserver = Observer<AVChatData> { data ->
        activity?.let {
            // Any call type other than video, audio included, opens AudioActivity.
            val video = data.chatType == AVChatType.VIDEO
            AVBaseActivity.startInCome(it, if (video) VideoActivity::class.java else AudioActivity::class.java,
                    if (video) 3 else 2, data)
        }
    }

    fun initActivity(activity: Activity) {
        this.activity = activity
        // The same observer instance is registered here and unregistered in deInitActivity; a
        // fresh lambda would not match.
        AVChatManager.getInstance().observeIncomingCall(incomingCallObserver, true)
    }

    /**
     * Unregisters before clearing activity, so calls after this point are not delivered to the
     * observer.
     */
    fun deInitActivity() {
        AVChatManager.getInstance().observeIncomingCall(incomingCallObserver, false)
        activity = null
    }

    fun killAppProcess() {
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * 获取云信用户资料, keyed by account; the callback runs on the main thread.
     */
    fun getUserInfoList(accounts: List<String>, callback: (Map<String, NimUserInfo>) -> Unit) {
        // Calls callback with a map keyed by account. A null list gives an empty map, and for
        // duplicate accounts the later entry wins. On failure or exception callback is never
        // called.
        NIMClient.getService(UserService::class.java).fetchUserInfo(accounts)
                .setCallback(object : RequestCallback<List<NimUserInfo>> {
                    override fun onSuccess(param: List<NimUserInfo>?) {
                        callback(param.orEmpty().associateBy { it.account })
                    }

                    override fun onFailed(code: Int) {
                    }

                    override fun onException(exception: Throwable?) {
                    }
                })
    }
}
