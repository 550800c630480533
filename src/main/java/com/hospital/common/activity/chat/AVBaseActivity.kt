/*
 * Base screen for one-to-one voice or video calls over the NIM AVChat SDK. Subclasses start it
 * through startOutCall or startInCome, and the intent's "type" extra chooses the caller or callee
 * path in onCreate. A subclass then calls checkPermissionAndCall or receiveInComingCall. The SDK
 * observers registered in onCreate, together with the three Rx timers, report progress through the
 * stateChange codes and drive teardown. destroyChat stops media, releases RTC and schedules finish
 * two seconds later. onDestroy disposes every timer, unregisters the observers and restores the
 * screen lock.
 */
package com.hospital.common.activity.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import com.blankj.rxbus.RxBus
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.http.Api
import com.hospital.common.util.AVChatSoundPlayer
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.avchat.AVChatCallback
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent
import com.netease.nimlib.sdk.avchat.model.AVChatData
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption
import com.netease.nimlib.sdk.avchat.model.AVChatParameters
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory
import com.netease.nrtc.video.render.SurfaceViewRenderer
import com.vise.log.ViseLog
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject

abstract class AVBaseActivity : BaseActivity() {
    protected var chat_type = 0//3:视频通话;其他:语音通话
    protected var module_type = 0
    protected var type = 0//1:呼叫;2:接收
    protected var recordId = 0

    protected var to_accid = ""//对方accid
    protected var chatData: AVChatData? = null
    /**
     * Only the front capturer is handed to setupVideoCapturer in this class, both when placing and
     * when accepting a video call.
     */
    protected var mFrontVideoCapturer = AVChatVideoCapturerFactory.createCameraCapturer(true, false)
    protected var mBackVideoCapturer = AVChatVideoCapturerFactory.createCameraCapturer(false, false)

    /**
     * 呼叫状态;1：权限被拒绝；2：忙线；3：拒绝；4：挂断；5：通话中
     *
     * 6：发起端时长超过1分钟无响应;7：发生错误;8：通话时间到;9：对方离线无法通话
     */
    protected var stateChange: ((Int) -> Unit)? = null
    /**
     * Called once per second after the call is established, with the formatted elapsed time and
     * the remaining seconds (validTime * 60 minus elapsed seconds).
     */
    protected var chatTimeOut: ((String, Long) -> Unit)? = null
    protected var localRenderer: SurfaceViewRenderer? = null
    protected var remoteRenderer: SurfaceViewRenderer? = null

    /**
     * Each timer observable below is cold, so every subscribe starts a fresh countdown; these
     * handles are the only way to cancel them.
     */
    private var callTimerDisposable: Disposable? = null
    private var destoryTimerDisposable: Disposable? = null
    private var chatTimerDisposable: Disposable? = null

    /**
     * Minutes; the chat timer turns it into seconds. The caller sends it to the callee as
     * "remain_time", and the callee reads it back in onCreate.
     */
    private var validTime = 0//即视频问诊时间
    private var wakeLock: PowerManager.WakeLock? = null
    private var keyguardLock: KeyguardManager.KeyguardLock? = null


    /**
     * 等待对方回复状态一分钟后关闭界面
     */
    private val callTimer = Observable.timer(60, TimeUnit.SECONDS)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * 通话断开后2秒，销毁activity
     */
    private val destoryTimer = Observable.timer(2, TimeUnit.SECONDS)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * 通话计时器
     */
    private val chatTimer = Observable.interval(1, TimeUnit.SECONDS)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())


    /**
     * Order matters: the screen is woken first, then the extras are read for the chosen path, and
     * the SDK observers are registered last. onDestroy unregisters the same three observers with
     * false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wakeUpAndUnlock(this);
        ViseLog.d(intent.extras)

        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(),
            object : RxBus.Callback<Msg>() { override fun onEvent(msg: Msg) {
                when (msg.what) {
                    // MSG_RELOGIN closes this screen from elsewhere.
                    Msg.MSG_RELOGIN -> finish()
                }
            } })

        // chat_type and type are read for both paths; the other fields depend on the branch below.
        chat_type = intent.getIntExtra("chat_type", 0)
        type = intent.getIntExtra("type", 0)


        when (type) {
            1 -> {
                // Caller path: all four extras come from startOutCall.
                to_accid = intent.getStringExtra("to_accid")
                validTime = intent.getIntExtra("validTime", 0)
                module_type = intent.getIntExtra("module_type", 0)
                recordId = intent.getIntExtra("recordId", 0)
                // When appType is 1 and no recordId was passed, it is looked up from the doctor
                // detail. For example, to_accid "doc_42" queries "42", and the last record whose
                // type equals chat_type wins.
                if (AppManager.appType == 1
                    && recordId == 0
                ) {
                    Api.getDoctorDetail(to_accid.split("_")[1]) {
                        it.has_many_record.forEach {
                            if (it.type == chat_type)
                                recordId = it.id
                        }
                    }
                } else if (recordId == 0) {
                    // For any other appType, a missing recordId only shows a toast; the call is
                    // not blocked.
                    ToastUtil.showToast(this, "record_id不能为空")
                }
            }
            2 -> {
                // Callee path: chat_data comes from startInCome as a Serializable and is cast back
                // here.
                chatData = intent.getSerializableExtra("chat_data") as AVChatData
                if (chatData?.extra != null) {
                    chatData?.let {
                        // Only an extra that looks like a JSON object is parsed; otherwise
                        // validTime and module_type stay 0. The keys match the ones
                        // outGoingCalling writes.
                        if (it.extra.startsWith("{")) {
                            val jsonObject = JSONObject(chatData?.extra)
                            ViseLog.d(chatData?.extra)

                            validTime = jsonObject.getInt("remain_time")
                            module_type = jsonObject.getInt("module_type")
                        }
                    }
                }
                to_accid = chatData?.account ?: ""
                // Ringing continues until onCallEstablished or destroyChat stops it.
                AVChatSoundPlayer.instance().play(AVChatSoundPlayer.RingerTypeEnum.RING) // 开始响铃
            }
        }

        // When appType is 2, status 1 is reported on entry; destroyChat reports status 2 on the
        // way out.
        if (AppManager.appType == 2) {
            Api.updateDoctorStatus(1) {

            }
        }

        AVChatManager.getInstance().observeCalleeAckNotification(callAckObserver, true)
        AVChatManager.getInstance().observeHangUpNotification(callHangupObserver, true)
        AVChatManager.getInstance().observeAVChatState(avChatStateObserver, true)
    }

    private fun wakeUpAndUnlock(context: Context) {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val screenOn = pm.isScreenOn
        // The wake lock is taken only when the screen is off. The timed acquire releases itself
        // after 10 s, which is why onDestroy checks isHeld before releasing.
        if (!screenOn) {
            val wl =
                pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "bright"
                )
            // 点亮10S, 超时或页面销毁时释放
            wl.acquire(10000)
            wakeLock = wl
        }

        val km =
            context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // When the device is locked, the window flags show this screen over the lock, and the
        // keyguard is also disabled. onDestroy re-enables it.
        if (km.isKeyguardLocked) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager
                    .LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
            @SuppressLint("MissingPermission")
            keyguardLock = km.newKeyguardLock("unLock")
            keyguardLock?.disableKeyguard()
        }
    }

    override fun onBackPressed() {
        // When appType is 2, Back does nothing, so that side cannot leave the call this way.
        if (AppManager.appType == 2) return

        // The call is hung up with state 4 before the default Back handling finishes the activity.
        hungUpChat(4)
        super.onBackPressed()
    }

    //主动挂断通话
    protected fun hungUpChat(type: Int) {
        // Without chatData there is no SDK call to end, so only local teardown runs. Otherwise
        // hangUp2 runs inside destroyChat's callback, after video has stopped and before RTC is
        // disabled. Every outcome clears chatData.
        if (chatData == null) {
            destroyChat(type)
        } else {
            destroyChat(type) {
                AVChatManager.getInstance().hangUp2(chatData?.chatId ?: 0, object :
                    AVChatCallback<Void> {
                    override fun onSuccess(aVoid: Void?) {
                        chatData = null
                    }

                    override fun onFailed(code: Int) {
                        chatData = null
                    }

                    override fun onException(exception: Throwable?) {
                        chatData = null
                    }
                })
            }
        }
    }

    /**
     * 销毁视频通话
     */
    protected fun destroyChat(
        type: Int, hungUpCB: (() -> Unit)? = null
    ) {
        // Ringing stops and the companion flags are cleared before listeners are told, so a late
        // callback does not see this screen as showing.
        AVChatSoundPlayer.instance().stop()
        isAudioActivityShow = false
        isVideoActivityShow = false

        // The state code reaches the subclass before any resources are released.
        stateChange?.invoke(type)

        //关闭预览
        if (chat_type == 3) {
            AVChatManager.getInstance().stopVideoPreview()
            AVChatManager.getInstance().disableVideo()
        }
        // The hang-up callback must run before disableRtc, because the SDK call needs RTC to still
        // be enabled.
        hungUpCB?.invoke()
        AVChatManager.getInstance().disableRtc() // 关闭rtc，释放资源
        // Dispose does not null the field. The check below therefore still tells whether the chat
        // timer was ever started, and so whether a call was actually established.
        chatTimerDisposable?.dispose()

        if (AppManager.appType == 2) {
            Api.updateDoctorStatus(2) {

            }
        }

        /**
         * 通话计时已开始过,通知聊天页面刷新问诊单
         */
        if (AppManager.appType == 1
            && recordId > 0
            && chatTimerDisposable != null
        ) {
            RxBus.getDefault().post(Msg(Msg.MSG_EVALUATION, recordId))
        }
        // Finishes two seconds after teardown. callTimer is not disposed here; onDestroy disposes
        // it.
        destoryTimerDisposable =
            destoryTimer.subscribe { finish() }
    }

    /**
     * 检查权限;申请录音权限(如果拨打视频电话,则同时申请摄像头权限);然后拨打电话
     */
    @SuppressLint("MissingPermission")
    protected fun checkPermissionAndCall() {
        val permissions = ArrayList<String>()
        permissions.addAll(Permission.Group.MICROPHONE) //麦克风
        // A video call needs camera access as well; a voice call asks only for the microphone.
        if (chat_type == 3) {
            permissions.addAll(Permission.Group.CAMERA) //摄像机
        }
        AndPermission.with(this).runtime()
            .permission(permissions.toTypedArray())
            .onGranted {
                outGoingCalling()
            }
            .onDenied {
                // Denial tears down with state 1 without placing any call.
                destroyChat(1)
            }
            .start()
    }


    override fun onDestroy() {
        // All three timers are disposed and nulled, so no tick can reach a finished activity.
        callTimerDisposable?.let {
            it.dispose()
        }
        callTimerDisposable = null
        destoryTimerDisposable?.let {
            it.dispose()
        }
        destoryTimerDisposable = null
        chatTimerDisposable?.let {
            it.dispose()
        }
        chatTimerDisposable = null
        AVChatSoundPlayer.instance().stop()
        AVChatManager.getInstance().observeCalleeAckNotification(callAckObserver, false)
        AVChatManager.getInstance().observeHangUpNotification(callHangupObserver, false)
        AVChatManager.getInstance().observeAVChatState(avChatStateObserver, false)
        // Resets the shared chat id held by AppManager.
        AppManager.chatId = 0

        isAudioActivityShow = false
        isVideoActivityShow = false
        // The lock may already be released by its 10 s timeout, so release only when still held.
        wakeLock?.let { if (it.isHeld) it.release() }
        keyguardLock?.reenableKeyguard()
        super.onDestroy()
    }


    private val avChatStateObserver = object : AVChatStateObserverLite {

        /************************ 状态  */

        override fun onCallEstablished() {//通话建立完成
            // Once connected, ringing stops and the 60 s no-answer timer is cancelled. A running
            // chat timer is disposed before a new one starts.
            AVChatSoundPlayer.instance().stop()

            callTimerDisposable?.dispose()

            chatTimerDisposable?.dispose()
            chatTimerDisposable = chatTimer.subscribe {
                // interval emits 0, 1, 2, … one second apart. With validTime 30 and it = 65,
                // timeOut is 1800 − 65 = 1735. The display adds the fixed 16-hour offset to 65 000
                // ms before formatting.
                val timeOut = validTime * 60 - it
                chatTimeOut?.invoke(
                    TimeUtils.milliseconds2String(
                        it * 1000 + 16 * 60 * 60 * 1000,
                        TimeUtils.TIME_SDF
                    ), timeOut
                )
                // When the time runs out, the call ends with state 8. With validTime 0, the first
                // tick (it = 0) already gives 0 and hangs up.
                if (timeOut <= 0) {
                    hungUpChat(8)
                }
            }
        }

        // This and the other empty callbacks ignore their events; the two frame filters just
        // return false.
        override fun onConnectionTypeChanged(netType: Int) {
        }

        override fun onJoinedChannel(code: Int, audioFile: String?, videoFile: String?, elapsed: Int) {

        }

        override fun onLeaveChannel() {

        }

        override fun onProtocolIncompatible(status: Int) {

        }

        override fun onDisconnectServer(code: Int) {

        }

        override fun onUserJoined(account: String?) {
            //对方进入了房间
            if (chat_type == 3) {
                // The remote renderer is always bound to to_accid, whatever account the callback
                // reports.
                AVChatManager.getInstance().setupRemoteVideoRender(
                    to_accid,
                    remoteRenderer, false, 1
                )
            }

        }

        override fun onUserLeave(account: String?, event: Int) {
        }

        override fun onAudioFrameFilter(frame: AVChatAudioFrame?): Boolean {
            return false
        }

        override fun onLiveEvent(event: Int) {
        }

        override fun onAudioDeviceChanged(device: Int, devices: MutableSet<Int>?, shouldSelect: Boolean) {
        }

        override fun onSessionStats(sessionStats: AVChatSessionStats?) {
        }

        override fun onReportSpeaker(speakers: MutableMap<String, Int>?, mixedEnergy: Int) {
        }

        /*
        * 视频相关
        * */

        override fun onVideoFrameFilter(frame: AVChatVideoFrame?, maybeDualInput: Boolean): Boolean {
            return false
        }


        override fun onFirstVideoFrameRendered(account: String?) {

        }

        override fun onFirstVideoFrameAvailable(account: String?) {
        }

        override fun onVideoFrameResolutionChanged(account: String?, width: Int, height: Int, rotate: Int) {
        }

        override fun onVideoFpsReported(account: String?, fps: Int) {
        }

        override fun onDeviceEvent(code: Int, desc: String?) {

        }

        override fun onNetworkQuality(account: String?, quality: Int, stats: AVChatNetworkStats?) {
        }
    }

    /**
     * callee 对本地用户端（CALLEE）音视频呼叫应答事件的观察者
     */
    private val callAckObserver = Observer<AVChatCalleeAckEvent> { ackInfo ->
        if (ackInfo.event === AVChatEventType.CALLEE_ACK_BUSY) {//占线
            // Busy (2) and reject (3) tear down locally through destroyChat, without calling
            // hangUp2.
            destroyChat(2)
        } else if (ackInfo.event === AVChatEventType.CALLEE_ACK_REJECT) {//被叫拒绝
            destroyChat(3)
        } else if (ackInfo.event === AVChatEventType.CALLEE_ACK_AGREE) {//接听
            // Agree only reports state 5. Ringing and the no-answer timer stop later, in
            // onCallEstablished.
            stateChange?.invoke(5)
        }
    }

    /**
     * 对方挂断或取消时对本地用户端（CALLEE）音视频呼叫应答事件的观察者
     */
    private val callHangupObserver =
        Observer<AVChatCommonEvent> { destroyChat(4) }

    /**
     * 视频通话时重新绑定本地和远端画布
     */
    protected fun upToFront() {
        // Both renderers are first detached by passing null, then reattached with the same
        // arguments used at call setup.
        if (chat_type == 3) {
            AVChatManager.getInstance().setupLocalVideoRender(null, false, 0)
            AVChatManager.getInstance().setupRemoteVideoRender(to_accid, null, false, 0)
            AVChatManager.getInstance().setupLocalVideoRender(localRenderer, false, 1)
            AVChatManager.getInstance().setupRemoteVideoRender(to_accid, remoteRenderer, false, 1)
        }
    }

    /**
     * 发起音视频通话
     */
    protected fun outGoingCalling() {
        // All call setup waits for the caller's own user info. If that lookup has no entry for
        // yx_account, nothing happens and no call is placed.
        AppManager.getUserInfoList(listOf(LoginManager.yx_account)) {
            it[LoginManager.yx_account]?.let { userInfo ->

                AVChatManager.getInstance().enableRtc()
                val avChatParams = AVChatParameters()
                if (chat_type == 3) {
                    avChatParams.setBoolean(AVChatParameters.KEY_SERVER_VIDEO_RECORD, true) //服务器录制视频
                    avChatParams.setBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD, true) //服务器录制音频
                } else {
                    avChatParams.setBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD, true) //服务器录制音频
                }
                // Record mode 1 is applied to both call types.
                avChatParams.setInteger(AVChatParameters.KEY_SERVER_RECORD_MODE, 1)
                // Set only on the caller side; receiveInComingCall does not set it.
                avChatParams.setBoolean(AVChatParameters.KEY_SERVER_RECORD_SPEAKER, true) //服务器录制本地和对端的音频

                avChatParams.setBoolean(AVChatParameters.KEY_AUDIO_HIGH_QUALITY, true)//音频播放质量较高
                AVChatManager.getInstance().setParameters(avChatParams)

                AVChatManager.getInstance().setChannelProfile(0)
                AVChatManager.getInstance().stopPlayCapturedAudio()//停止播放本地采集的音频
                // Video preview runs in the order enable video, set capturer, bind local renderer,
                // start preview.
                if (chat_type == 3) {
                    //设置本地预览画布
                    AVChatManager.getInstance().enableVideo()
                    AVChatManager.getInstance().setupVideoCapturer(mFrontVideoCapturer)
                    AVChatManager.getInstance().setupLocalVideoRender(
                        localRenderer, false,
                        1
                    )
                    AVChatManager.getInstance().startVideoPreview() // 启动视频预览
                }
                // 主叫方用户资料
                val option = AVChatNotifyOption()
                val json = JSONObject()
                // The id is the part after the first "_" in the caller's account, as an Int. For
                // example, "user_17" gives 17. An account without "_" or with a non-numeric part
                // throws here.
                json.put("id", userInfo.account.split("_")[1].toInt())
                json.put("name", userInfo.name)
                json.put("head_pic", userInfo.avatar)
                // These two keys are the ones the callee's onCreate reads from chatData.extra.
                json.put("remain_time", validTime)
                json.put("module_type", module_type)
                option.extendMessage = json.toString()
                // Ringing starts before call2, so a failed call is silenced by destroyChat through
                // hungUpChat.
                option.forceKeepCalling = true
                AVChatSoundPlayer.instance().play(AVChatSoundPlayer.RingerTypeEnum.RING) // 开始响铃
                AVChatManager.getInstance().call2(
                    to_accid, if (chat_type == 3) AVChatType.VIDEO else AVChatType.AUDIO,
                    option, object : AVChatCallback<AVChatData> {
                        override fun onSuccess(data: AVChatData) {
                            chatData = data

                            // chatData is set only on success. If there is no answer within 60 s,
                            // ringing stops and the call ends with state 6.
                            callTimerDisposable = callTimer.subscribe {
                                AVChatSoundPlayer.instance().stop()
                                hungUpChat(6)
                            }
                        }

                        override fun onFailed(code: Int) {
                            ViseLog.d("呼叫失败,错误码:" + code + ".")

                            // Error code 11001 maps to state 9; every other failure code, like an
                            // exception, maps to state 7.
                            if (code == 11001) {
                                hungUpChat(9)
                            } else {
                                hungUpChat(7)
                            }

                            chatData = null
                        }

                        override fun onException(exception: Throwable) {
                            ViseLog.d("呼叫失败,异常:" + exception.message + ".")
                            hungUpChat(7)

                            chatData = null
                        }
                    }
                )
            }
        }
    }

    /**
     * 接收来电;直接接听
     */
    protected fun receiveInComingCall() {
        // This mirrors the caller setup, but it acts on the chatData received in onCreate instead
        // of placing a call.
        AVChatManager.getInstance().enableRtc()
        val avChatParams = AVChatParameters()
        if (chat_type == 3) {
            avChatParams.setBoolean(AVChatParameters.KEY_SERVER_VIDEO_RECORD, true) // 服务器录制视频
            avChatParams.setBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD, true) // 服务器录制音频
        } else {
            avChatParams.setBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD, true) // 服务器录制音频
        }
        avChatParams.setInteger(AVChatParameters.KEY_SERVER_RECORD_MODE, 1)
        avChatParams.setBoolean(AVChatParameters.KEY_AUDIO_HIGH_QUALITY, true)
        AVChatManager.getInstance().setParameters(avChatParams)

        AVChatManager.getInstance().setChannelProfile(0)
        AVChatManager.getInstance().stopPlayCapturedAudio() // 停止播放本地采集的音频

        if (chat_type == 3) {
            // 设置本地预览画布
            AVChatManager.getInstance().enableVideo()
            AVChatManager.getInstance().setupVideoCapturer(mFrontVideoCapturer)
            AVChatManager.getInstance().setupLocalVideoRender(
                localRenderer, false,
                1
            )
            AVChatManager.getInstance().startVideoPreview() // 启动视频预览
        }

        // Without chatData, a chatId of 0 is passed.
        AVChatManager.getInstance().accept2(chatData?.chatId
            ?: 0, object : AVChatCallback<Void> {
            override fun onSuccess(aVoid: Void?) {
                // Success only reports state 5. Ringing and the chat timer are handled in
                // onCallEstablished.
                stateChange?.invoke(5)
            }

            override fun onFailed(code: Int) {
                ViseLog.d("接听失败,错误码:" + code + ".")
                hungUpChat(7)

                chatData = null
            }

            override fun onException(exception: Throwable?) {
                ViseLog.d("接听失败,异常:" + exception?.message + ".")

                hungUpChat(7)

                chatData = null
            }
        })
    }

    companion object {
        /**
         * Companion flags are shared by every instance; both destroyChat and onDestroy reset them
         * to false.
         */
        var isAudioActivityShow = false
        var isVideoActivityShow = false

        /**
         * Starts the caller path (type 1). With the default recordId of 0 and appType 1, onCreate
         * looks the record up.
         */
        fun startOutCall(
            activity: Activity, clazz: Class<out AVBaseActivity>,
            chat_type: Int, to_accid: String, validTime: Int, module_type: Int,
            recordId: Int = 0
        ) {
            val intent = Intent(activity, clazz)
            intent.putExtra("chat_type", chat_type)
            intent.putExtra("to_accid", to_accid)
            intent.putExtra("validTime", validTime)
            intent.putExtra("type", 1)
            intent.putExtra("module_type", module_type)
            intent.putExtra("recordId", recordId)

            activity.startActivity(intent)
        }

        /**
         * Starts the callee path (type 2). Only chat_type and the SDK call data are passed;
         * validTime and module_type come from the call's extra.
         */
        fun startInCome(
            activity: Activity, clazz: Class<out AVBaseActivity>,
            chat_type: Int, chat_data: AVChatData//接受通话
        ) {
            val intent = Intent(activity, clazz)
            intent.putExtra("chat_type", chat_type)
            intent.putExtra("chat_data", chat_data as Serializable)
            intent.putExtra("type", 2)

            activity.startActivity(intent)
        }
    }
}
