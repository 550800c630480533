/*
 * Connects the JavaScript bridge of a BridgeWebView inside MainActivity to native features:
 * registerHandlers maps each bridge name to a handler that parses the page's payload, starts
 * activities, reads or changes stored data, and replies through the CallBackFunction either at
 * once or later through a forwarder or an RxBus subscription. The session side runs through
 * doLogin, which logs into the NIM service and, once that succeeds, sets the JPush alias and tags
 * and starts the online-status and incoming-message observers. logout and destroy undo those
 * registrations, and the online-status observer calls logout itself when the account is kicked.
 * The two startChat overloads route chat requests by chat type; the doctor-detail overload starts
 * the audio or video call. exchangeInterface and the handler itself serve as RxBus subscriber
 * keys, so they must be unregistered to stop their event delivery.
 */
package com.hospital.common.webview

import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.blankj.rxbus.RxBus
import com.chiclam.android.updater.FileDownloadManager
import com.chiclam.android.util.UpdaterUtils
import com.ft.analysis.scan.BLEController
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.activity.MainActivity
import com.hospital.common.activity.UrlActivity
import com.hospital.common.activity.ca.CAManager
import com.hospital.common.activity.chat.AVBaseActivity
import com.hospital.common.activity.chat.AudioActivity
import com.hospital.common.activity.chat.InquiryQuestionActivity
import com.hospital.common.activity.chat.MultiAVChatActivity
import com.hospital.common.activity.chat.ReviewConsultationActivity
import com.hospital.common.activity.chat.SimpleChatActivity
import com.hospital.common.activity.chat.TextConsultationActivity
import com.hospital.common.activity.chat.TransferConsultationActivity
import com.hospital.common.activity.chat.VideoActivity
import com.hospital.common.activity.live.VideoLiveActivity
import com.hospital.common.activity.live.VideoLivePlayerActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.CertManager
import com.hospital.common.common.DownloadManager
import com.hospital.common.common.LocationManager
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.entry.DoctorDetail
import com.hospital.common.entry.MyDevice
import com.hospital.common.entry.TeamChatData
import com.hospital.common.http.Api
import com.hospital.common.util.AntiShakeUtils
import com.hospital.common.util.AppUtils
import com.hospital.common.util.CacheUtil
import com.hospital.common.util.MyDeviceUtils
import com.hospital.common.util.ScreenUtils
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.vise.log.ViseLog
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

/**
 * Holds the host activity and web view that every handler works against; many helper handlers
 * receive this instance so they can reach activity, bdWebView and the internal startChat
 * overloads.
 */
class MyJavaScriptHandler(val activity: MainActivity, val bdWebView: BridgeWebView) {
    /**
     * Built once per handler, so the BLEController in scanDevice, the RxBus subscription that
     * delivers scan results, and the unregister calls in stopScanAndConnectDevice and scanDevice
     * "100" all use the same reference.
     */
    internal val exchangeInterface = ExchangeListener(this)

    /**
     * Must run before the page calls any bridge name, since a name with no registered handler has
     * nothing to answer it. It ends by subscribing this instance to RxBus on the main thread, and
     * destroy is where that subscription is removed.
     */
    fun registerHandlers() {
        bdWebView.registerHandler("pay", PayHandler(this))
        //跳转聊天
        bdWebView.registerHandler("chat", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                // The payload must be JSON text, or JSONObject throws JSONException before the
                // page gets any reply. The reply is always "", including when startChat returns
                // early because of its repeat-tap guard.
                val chatData = JSONObject(data)
                startChat(chatData)
                function?.onCallBack("")
            }
        })
        //发起群聊
        bdWebView.registerHandler("teamChat", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                val chatData = JSONObject(data)
                ViseLog.d(chatData.toString())
                // The same text is parsed twice: JSONObject reads chat_type, and Gson fills
                // TeamChatData for the activity arguments.
                val teamChatData = Gson().fromJson(data, TeamChatData::class.java)
                val chatType = chatData.optInt("chat_type")
                // chat_type 2 or 3 opens the multi-party AV screen with roleType forced to 2. Any
                // other value, including a missing key, which optInt turns into 0, opens
                // TextConsultationActivity; for example, chat_type 1 gives the text screen.
                if (chatType in 2..3) {
                    teamChatData.roleType = 2
                    MultiAVChatActivity.start(activity, teamChatData)
                } else {
                    TextConsultationActivity.start(
                        activity,
                        teamChatData.is_sponsor,
                        teamChatData.module_type,
                        teamChatData.room_id,
                        teamChatData.chat_id,
                        teamChatData.account_list.toTypedArray()
                    )
                }
                function?.onCallBack("")
            }
        })
        bdWebView.registerHandler("clearCache", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("clearCache")
                CacheUtil.clearAllCache(activity)
                // The reply is the fixed text "0KB" and is not measured again after clearAllCache.
                function?.onCallBack("0KB")
            }
        })
        bdWebView.registerHandler("getCacheSize", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                ViseLog.d("getCacheSize")
                // The reply is the string that getTotalCacheSize returns, passed on unchanged.
                function.onCallBack(CacheUtil.getTotalCacheSize(activity))
            }
        })
        bdWebView.registerHandler("appVersion", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                ViseLog.d("appVersion")
                function.onCallBack(AppUtils.getVersionName(activity))
            }
        })
        bdWebView.registerHandler("setImageParam", SetImageParamHandler)
        bdWebView.registerHandler("goPath", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                // A null or empty payload opens nothing, but the page still gets "". Otherwise the
                // raw payload becomes UrlActivity's "url" extra.
                if (data?.isNotEmpty() == true) {
                    ViseLog.d(data)
                    val intent = Intent(activity, UrlActivity::class.java)
                    intent.putExtra("url", data)
                    activity.startActivity(intent)
                }
                function?.onCallBack("")
            }
        })
        //登录
        bdWebView.registerHandler("login", LoginBridgeHandler(this))
        //退出登录
        bdWebView.registerHandler("logout", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("logout")
                logout()
                function?.onCallBack("")
            }
        })
        bdWebView.registerHandler("certAuth", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                ViseLog.d("certAuth")
                // Missing name or id_card become "" through optString. No reply is sent here: the
                // CallBackFunction itself is subscribed as an RxBus key with MessageCallback, so
                // the page is answered only when a matching bus event arrives after
                // CertManager.cert.
                val jsonObject = JSONObject(data)
                val realName = jsonObject.optString("name")
                val idNumber = jsonObject.optString("id_card")
                CertManager.cert(activity, realName, idNumber)
                RxBus.getDefault().subscribe(function, MessageCallback(function))
            }
        })
        bdWebView.registerHandler("getStatusBarHeight", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("getStatusBarHeight")
                // The status bar height in pixels goes through ScreenUtils.px2dip before it is
                // turned into text, so the page gets a dip value rather than raw pixels.
                function?.onCallBack(
                    ScreenUtils.px2dip(activity, ScreenUtils.getStatusHeight(activity))
                        .toString()
                )
            }
        })
        bdWebView.registerHandler("setStatusBarStyle", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("setStatusBarStyle")
                // Dark status-bar text is turned on only for the exact payload "1". Any other
                // value, null included, passes false.
                ImmersionBar.with(activity)
                    .statusBarDarkFont(data == "1")
                    .init()
                function?.onCallBack("")
            }
        })
        //视频直播
        bdWebView.registerHandler("videoLive", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d(data)
                val videoData = JSONObject(data)
                // Both branches read the same five fields, and a missing one becomes 0 or "".
                // is_anchor true starts VideoLiveActivity. Otherwise the page joins as a viewer,
                // and live_start_time is also turned into milliseconds by TimeUtils.
                if (videoData.optBoolean("is_anchor")) {
                    val liveId = videoData.optInt("live_id")
                    val liveRoomId = videoData.optString("room_id")
                    val liveAnchorAccid = videoData.optString("anchor_accid")
                    val liveAnchorId = videoData.optInt("anchor_id")
                    val rtmpUrl = videoData.optString("rtmp_url")
                    VideoLiveActivity.startVideoLive(
                        activity, liveId, liveRoomId, liveAnchorAccid, liveAnchorId, rtmpUrl
                    )
                } else {
                    val liveId = videoData.optInt("live_id")
                    val liveRoomId = videoData.optString("room_id")
                    val liveAnchorAccid = videoData.optString("anchor_accid")
                    val liveAnchorId = videoData.optInt("anchor_id")
                    val rtmpUrl = videoData.optString("rtmp_url")
                    VideoLivePlayerActivity.joinVideoLive(
                        activity, liveId, liveRoomId, liveAnchorAccid, liveAnchorId, rtmpUrl,
                        TimeUtils.string2Milliseconds(videoData.optString("live_start_time"))
                    )
                }
                function?.onCallBack("")
            }
        })
        bdWebView.registerHandler("callPhone", CallPhoneHandler(this))
        bdWebView.registerHandler("share", ShareDialogHandler(this))
        //切换首页TAB
        bdWebView.registerHandler("tabChange", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                // A null payload returns without calling back, so the page's callback is never
                // answered. Text that is not an integer makes toInt throw NumberFormatException,
                // for example "home"; "2" selects tab index 2.
                if (data == null) return
                val tabIndex = data.toInt()
                activity.tabChange(tabIndex)
                function?.onCallBack("")
            }
        })

        bdWebView.registerHandler("getLocation", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // The reply is sent later: CallbackStringForwarder hands the location result to
                // the page's callback when LocationManager delivers it.
                LocationManager.getLocation(activity, CallbackStringForwarder(function))
            }
        })

        bdWebView.registerHandler("createPrescriptionImage", CreatePrescriptionHandler(this))

        bdWebView.registerHandler("finish", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("finish")
                activity.finish()
                function?.onCallBack("")
            }
        })
        bdWebView.registerHandler("deviceList", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("deviceList")
                // Sends the saved device map's values as a JSON array; an empty map gives "[]".
                function?.onCallBack(Gson().toJson(MyDeviceUtils.getDeviceMap(activity).values))
            }
        })
        bdWebView.registerHandler("allDeviceList", AllDeviceListHandler)
        bdWebView.registerHandler("scanAndConnectDevice", ScanAndConnectHandler(this))
        bdWebView.registerHandler("stopScanAndConnectDevice", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("stopScanAndConnectDevice")
                // Removing exchangeInterface from RxBus stops delivery to the scan subscription
                // made in scanDevice, and to any other subscription keyed on it.
                RxBus.getDefault().unregister(exchangeInterface)
                function?.onCallBack("")
            }
        })
        bdWebView.registerHandler("updateDevice", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("updateDevice")
                // Only a device already saved under the same id is overwritten, and then the reply
                // is "success". An id that is not in the map saves nothing and replies "", so the
                // page can tell the two cases apart.
                val deviceMap = MyDeviceUtils.getDeviceMap(activity)
                val myDevice = Gson().fromJson(data, MyDevice::class.java)
                val device: MyDevice? = deviceMap[myDevice.id]
                if (device != null) {
                    MyDeviceUtils.saveDevice(activity, myDevice)
                    function?.onCallBack("success")
                } else {
                    function?.onCallBack("")
                }
            }
        })
        bdWebView.registerHandler("deleteDevice", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("deleteDevice")
                // Replies "success" after deleteDevice whatever that call found, so the reply does
                // not show whether the device existed.
                val myDevice = Gson().fromJson(data, MyDevice::class.java)
                MyDeviceUtils.deleteDevice(activity, myDevice)
                function?.onCallBack("success")
            }
        })
        bdWebView.registerHandler("connectDevice", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("connectDevice")
                ViseLog.d(data)
                val myDevice = Gson().fromJson(data, MyDevice::class.java)
                // Saves the device unconditionally, adding a new entry or replacing the one with
                // the same id, unlike updateDevice.
                MyDeviceUtils.saveDevice(activity, myDevice)
                function?.onCallBack("success")
            }
        })
        bdWebView.registerHandler("scanDevice", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction?) {
                ViseLog.d("scanDevice:$data")
                // "1" starts a BLE scan with exchangeInterface as listener and subscribes
                // DeviceListCallback, which holds an empty list and the page's callback, on the
                // main thread, so the reply comes from that callback. "100" unregisters and
                // replies "". Any other payload does nothing and leaves the page's callback
                // unanswered.
                when (data) {
                    "1" -> {
                        val devices = arrayListOf<MyDevice>()
                        val controller = BLEController(
                            activity, exchangeInterface, 17
                        )
                        controller.startScan()
                        RxBus.getDefault().subscribe(
                            exchangeInterface,
                            AndroidSchedulers.mainThread(),
                            DeviceListCallback(devices, function)
                        )
                    }
                    "100" -> {
                        RxBus.getDefault().unregister(exchangeInterface)
                        function?.onCallBack("")
                    }
                }
            }
        })
        bdWebView.registerHandler("signPrescription", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                ViseLog.d("signPrescription")
                ViseLog.d(data)
                // The payload is parsed before CAManager is called, so bad JSON throws here. The
                // result reaches the page later as a string through CallbackStringForwarder.
                CAManager.signPrescription(
                    activity, JSONObject(data), CallbackStringForwarder(function)
                )
            }
        })
        bdWebView.registerHandler("verifyCert", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                ViseLog.d("verifyCert")
                ViseLog.d(data)
                // Works like signPrescription: a parsed JSON payload, and a deferred string reply
                // through the forwarder.
                CAManager.verifyCert(
                    activity, JSONObject(data), CallbackStringForwarder(function)
                )
            }
        })
        bdWebView.registerHandler("openFile", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction?) {
                // Calls that the decor-view repeat-tap check rejects return without answering the
                // page.
                if (AntiShakeUtils.isInvalidClick(activity.window.decorView)) {
                    return
                }
                // Logs only the payload length, since the payload is the whole base64 file content
                // passed to openBase64File.
                ViseLog.d("openFile->${data.length}")
                DownloadManager.openBase64File(activity, data)
                function?.onCallBack("")
            }
        })
        bdWebView.registerHandler("download", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                // Has no immediate reply; CallbackIntForwarder passes the integer result from
                // downloadAndOpen to the page when the download logic reports it.
                DownloadManager.downloadAndOpen(activity, data, CallbackIntForwarder(function))
            }
        })
        // Keyed on this instance, which is why destroy calls unregister(this).
        RxBus.getDefault()
            .subscribe(this, AndroidSchedulers.mainThread(), MessageEventCallback(this))
    }

    /**
     * Registered only after a successful doLogin, and removed in logout and destroy.
     * KICK_BY_OTHER_CLIENT and KICKOUT run logout and then post MSG_RELOGIN; every other status is
     * only logged.
     */
    private val onlineStatusObserver: Observer<StatusCode> = object : Observer<StatusCode> {
        override fun onEvent(code: StatusCode) {
            ViseLog.d("在线状态:$code")
            if (code == StatusCode.KICK_BY_OTHER_CLIENT || code == StatusCode.KICKOUT) {
                logout()
                RxBus.getDefault().post(Msg(Msg.MSG_RELOGIN))
            }
        }
    }

    /**
     * 注销
     */
    fun logout() {
        // Order matters here. Stored login data is cleared first, then the circle fragment is torn
        // down and the JPush alias and tags are removed with the same 999 and 888 arguments that
        // doLogin uses. Both NIM observers are then removed by passing false, and the NIM session
        // is ended last.
        LoginManager.clearInfo(activity)
        activity.destoryCircleFragment()
        JPushInterface.deleteAlias(activity, 999)
        JPushInterface.cleanTags(activity, 888)
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeOnlineStatus(onlineStatusObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeReceiveMessage(incomingMessageObserver, false)
        AppManager.deInitActivity()
        NIMClient.getService(AuthService::class.java).logout()
    }

    /**
     * 关闭所有页面
     */
    fun destroy() {
        // Unlike logout, this removes the RxBus subscription made in registerHandlers but does not
        // clear LoginManager data or call the NIM logout. It finishes with
        // AppManager.killAppProcess().
        RxBus.getDefault().unregister(this)
        JPushInterface.deleteAlias(activity, 999)
        JPushInterface.cleanTags(activity, 888)
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeOnlineStatus(onlineStatusObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeReceiveMessage(incomingMessageObserver, false)
        AppManager.deInitActivity()
        AppManager.killAppProcess()
    }

    /**
     * Refers to IncomingMessageObserver directly, so the register and unregister calls in doLogin,
     * logout and destroy all pass the same reference. Property initializers run when the handler
     * is constructed, so this value is set before any method can use it.
     */
    private val incomingMessageObserver: Observer<List<IMMessage>> = IncomingMessageObserver

    /**
     * 根据chatType打开对应的问诊或聊天页面
     */
    internal fun startChat(chatData: JSONObject, isWait: Boolean = false) {
        // The first startChat runs only when the decor-view repeat-tap check passes; a rejected
        // call returns before parsing anything. It reads the key "chatType", whereas teamChat
        // reads "chat_type", and a value that matches no branch, such as 7, does nothing.
        if (AntiShakeUtils.isInvalidClick(activity.window.decorView)) {
            return
        }
        ViseLog.d(chatData.toString())
        // getInt throws JSONException when chatType is absent or not a number.
        when (val chatType = chatData.getInt("chatType")) {
            1, 4 ->//图文问诊
            {
                // to_id and to_accid are required and throw if missing, while record_id and
                // question_id fall back to "".
                val toId = chatData.getInt("to_id")
                val toAccid = chatData.getString("to_accid")
                val recordId = chatData.optString("record_id")
                val questionId = chatData.optString("question_id")
                InquiryQuestionActivity.start(
                    activity, chatType, toId, toAccid, recordId, questionId
                )
            }
            2, 3 ->//语音通话,视频通话
            {
                // Voice and video requests are acted on only when AppManager.appType is 1 and are
                // otherwise dropped silently. to_id goes through get().toString(), so a numeric or
                // a string id is accepted. StartChatDoctorCallback receives the fetched doctor
                // detail together with chatType and chatData.
                if (AppManager.appType == 1) {
                    val userId = chatData.get("to_id").toString()
                    Api.getDoctorDetail(userId, StartChatDoctorCallback(this, chatType, chatData, userId))
                }
            }
            5 ->//复诊
            {
                // With record_id present the review screen opens at once, and prescription_state
                // and prescription_id default to 0. Without it, getPrescriptionList(1, 1, 1) is
                // queried and the first entry's id is used; a null or empty list shows the toast
                // instead.
                if (chatData.has("record_id")) {
                    val toId = chatData.getInt("to_id")
                    val toAccid = chatData.getString("to_accid")
                    ReviewConsultationActivity.start(
                        activity, toId, toAccid, chatData.optInt("record_id"),
                        chatData.optInt("prescription_state"), chatData.optInt("prescription_id")
                    )
                } else {
                    Api.getPrescriptionList(1, 1, 1) {
                        if (it.data.isNullOrEmpty()) {
                            ToastUtil.showToast(activity, "复诊未开始")
                        } else {
                            val toId = chatData.getInt("to_id")
                            val toAccid = chatData.getString("to_accid")
                            ReviewConsultationActivity.start(
                                activity, toId, toAccid, it.data[0].id, 0, 0
                            )
                        }
                    }
                }
            }
            6 ->//转诊
            {
                val toId = chatData.getInt("to_id")
                val toAccid = chatData.getString("to_accid")
                TransferConsultationActivity.start(
                    activity, toId, toAccid, chatData.optInt("record_id")
                )
            }
            99 ->//公共客服
            {
                // A null agent opens nothing. The last argument is 1 only when status and
                // cs_status are both 1; for example, status 1 with cs_status 0 passes 0.
                Api.getAgent {
                    if (it == null) return@getAgent
                    SimpleChatActivity.start(
                        activity, it.id, it.accid, it.name, if (it.status == 1 && it
                                .cs_status == 1
                        ) 1 else 0
                    )
                }
            }
        }
    }

    /**
     * 调用医生语音、视频通话
     */
    internal fun startChat(doctor: DoctorDetail, chatType: Int, chatData: JSONObject): Boolean {
        // The second startChat returns true when it handled the request, a toast included, and
        // false only when no record has type equal to chatType. An ask_status that is null or not
        // 1 shows the offline toast and returns true. For example, chatType 3 with records of type
        // 2 (time 60) and type 3 (time 0) shows the low-time toast and returns true.
        if (doctor.ask_status == null || doctor.ask_status != 1) {
            ToastUtil.showToast(activity, "对方不在线")
            return true
        }
        var flag = false
        for (record in doctor.has_many_record) {
            if (record.type == chatType) {
                if (record.time > 0) {
                    // Type 2 selects AudioActivity, and any other type that reaches this point
                    // selects VideoActivity. The matching record's time is passed on as the call
                    // length.
                    val className = if (chatType == 2) {
                        AudioActivity::class.java
                    } else {
                        VideoActivity::class.java
                    }
                    AVBaseActivity.startOutCall(
                        activity, className, chatType, chatData.getString("to_accid"),
                        record.time, 1, chatData.optInt("record_id")
                    )
                } else {
                    ToastUtil.showToast(activity, "时长不足")
                }
                flag = true
            }
        }
        return flag
    }

    /**
     * 登录云信聊天服务器，绑定极光通知用户
     */
    fun doLogin(id: Int, account: String, token: String, success: () -> Unit) {
        // The update check runs before the login request, whatever the login outcome.
        checkAppVersion()
        val auth = LoginInfo(account, token)
        val callback: RequestCallback<LoginInfo> = object : RequestCallback<LoginInfo> {
            override fun onSuccess(param: LoginInfo?) {
                ViseLog.d("云信手动登录成功.")
                // A non-zero versionType gives alias "alias_<id>_test" and tag "debug", and zero
                // gives "alias_<id>" and "release". For example, id 42 with versionType 0 gives
                // "alias_42".
                val userInfo = if (AppManager.versionType != 0) {
                    "alias_${id}_test"
                } else {
                    "alias_$id"
                }
                JPushInterface.setAlias(activity, 999, userInfo)
                JPushInterface.setTags(
                    activity, 888,
                    setOf(if (AppManager.versionType != 0) "debug" else "release")
                )
                // The observers are registered only after a successful login, and success() runs
                // last, after AppManager.initActivity. onFailed and onException only log, so
                // success() is never called in those cases.
                NIMClient.getService(AuthServiceObserver::class.java)
                    .observeOnlineStatus(onlineStatusObserver, true)
                NIMClient.getService(MsgServiceObserve::class.java)
                    .observeReceiveMessage(incomingMessageObserver, true)
                AppManager.initActivity(activity)
                success()
            }

            override fun onFailed(code: Int) {
                ViseLog.d("云信登录失败,错误码:$code.")
            }

            override fun onException(exception: Throwable?) {
                ViseLog.d("云信登录失败,异常:${exception?.message}.")
            }
        }
        // The login runs asynchronously, and its result arrives only through the callback attached
        // to the returned request.
        NIMClient.getService(AuthService::class.java).login(auth)
            .setCallback(callback)
    }

    private fun checkAppVersion() {
        // A stored download id of -1 starts downloadApk directly. Otherwise downloadApk runs only
        // when getDownloadStatus returns something other than 1, 2 or 4.
        val downloadId = UpdaterUtils.getLocalDownloadId(activity)
        if (downloadId != -1L) {
            val status = FileDownloadManager.get().getDownloadStatus(activity, downloadId)
            if (status != 2 && status != 1 && status != 4) {
                downloadApk()
            }
        } else {
            downloadApk()
        }
    }

    private fun downloadApk() {
        // Sends "1" and appType as text to getAppInfo; what happens with the returned info is
        // decided by DownloadApkCallback, which receives this handler.
        Api.getAppInfo("1", AppManager.appType.toString(), DownloadApkCallback(this))
    }

    /**
     * 生成并上传处方
     */
    fun createAndUploadPrescription(id: Int, success: () -> Unit) {
        // Fetches the medicine detail for id and hands it to PrescriptionImageUploader with this
        // handler, id and success, so whether success runs depends on that uploader.
        Api.getMedicineDetail(id, PrescriptionImageUploader(this, id, success))
    }
}
