/*
 * Runs the screen for one video call through the AVChat SDK. It binds the local and remote
 * renderers and assigns the stateChange and chatTimeOut callbacks inherited from AVBaseActivity,
 * which turn call events into status text and button changes. When type is 2 the screen waits for
 * the user to accept an incoming call; otherwise it checks permissions and starts calling at once.
 * The zoom button moves the task to the back and binds FloatVideoWindowService with the peer's
 * account and chat type. isStartService records that binding so that onRestart or onDestroy can
 * unbind it, and onRestart also brings the activity forward through upToFront.
 */
package com.hospital.common.activity.chat

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.record.CheckReportListActivity
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.video.AVChatSurfaceViewRenderer
import com.vise.log.ViseLog
import com.yanzhenjie.permission.AndPermission

class VideoActivity : AVBaseActivity() {

    /**
     * Takes the service instance from the binder and stores it in floatService; a disconnect
     * leaves floatService unchanged.
     */
    private val mVideoServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder: FloatVideoWindowService.MyBinder = service as FloatVideoWindowService.MyBinder
            floatService = binder.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }
    private var floatService: FloatVideoWindowService? = null
    /**
     * True only while the bind made from the zoom button is active, so unbindService runs only for
     * a live binding.
     */
    private var isStartService = false

    /**
     * 视频通话
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        ImmersionBar.with(this).transparentBar().keyboardEnable(true).init()
        localRenderer = findViewById<AVChatSurfaceViewRenderer>(R.id.localSurfaceViewRenderer)
        remoteRenderer = findViewById<AVChatSurfaceViewRenderer>(R.id.remoteSurfaceViewRenderer)

        // Maps each numeric state to status text. State 4 disables the hang-up, accept and camera
        // buttons. State 5 replaces accept with camera switching and, when appType is 2, also
        // shows the case and image buttons. Any other value leaves the screen unchanged.
        stateChange = { state ->
            when (state) {
                1 -> findViewById<TextView>(R.id.connectState).text =
                    "权限受限"
                2 -> findViewById<TextView>(R.id.connectState).text =
                    "对方正在忙"
                3 -> findViewById<TextView>(R.id.connectState).text =
                    "对方不方便接听"
                4 -> {
                    findViewById<TextView>(R.id.connectState).text = "通话结束"
                    findViewById<TextView>(R.id.hungUp).isEnabled = false
                    findViewById<TextView>(R.id.agree).isEnabled = false
                    findViewById<TextView>(R.id.changeCamera).isEnabled = false
                }
                5 -> {
                    findViewById<TextView>(R.id.connectState).text = "正在通话中..."
                    findViewById<TextView>(R.id.agree).visibility = View.GONE
                    findViewById<TextView>(R.id.changeCamera).visibility = View.VISIBLE
                    if (AppManager.appType == 2) {
                        findViewById<TextView>(R.id.medicalCase).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.medicalImage).visibility = View.VISIBLE
                    }
                }
                6 -> findViewById<TextView>(R.id.connectState).text =
                    "对方无人接听"
                7 -> findViewById<TextView>(R.id.connectState).text =
                    "异常"
                8 -> findViewById<TextView>(R.id.connectState).text =
                    "时长不足"
                9 -> findViewById<TextView>(R.id.connectState).text =
                    "对方不在线"
            }
        }

        if (AppManager.appType == 2) {
            findViewById<TextView>(R.id.medicalCase).setOnClickListener {
                val intent = Intent(this, PatientCaseListActivity::class.java)
                // Takes the patient id from the part of to_accid after the first underscore, so
                // "x_15" gives 15; an id with no underscore or a non-numeric part throws here.
                intent.putExtra("patientId", to_accid.split("_")[1].toInt())
                startActivity(intent)
            }
            findViewById<TextView>(R.id.medicalImage).setOnClickListener {
                val intent = Intent(this, CheckReportListActivity::class.java)
                intent.putExtra("patientId", to_accid.split("_")[1].toInt())
                startActivity(intent)
            }
        }

        // The remaining-time text appears only in the last minute; for example, remainTime = 45 shows
        // "剩余时长:45秒".
        chatTimeOut = { duringTime, remainTime ->
            findViewById<TextView>(R.id.chatTime).text = duringTime
            if (remainTime <= 60) {
                findViewById<TextView>(R.id.connectState).text = "剩余时长:" + remainTime + "秒"
            }
        }
        // Type 2 is an incoming call, so the screen shows accept and waits. Any other type means
        // this side is calling, so the camera toggle shows and the call starts immediately.
        if (type == 2) {
            findViewById<TextView>(R.id.connectState).text = "等待接听中..."
            findViewById<TextView>(R.id.hungUp).visibility = View.VISIBLE
            findViewById<TextView>(R.id.changeCamera).visibility = View.GONE
            findViewById<TextView>(R.id.agree).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.connectState).text = "正在呼叫中..."
            findViewById<TextView>(R.id.hungUp).visibility = View.VISIBLE
            findViewById<TextView>(R.id.changeCamera).visibility = View.VISIBLE
            findViewById<TextView>(R.id.agree).visibility = View.GONE
            checkPermissionAndCall()
        }
        findViewById<TextView>(R.id.agree).setOnClickListener {
            receiveInComingCall()
        }
        // This overrides the hang-up visibility set just above: the button shows only when appType
        // is 1, in either call direction.
        findViewById<TextView>(R.id.hungUp).visibility =
            if (AppManager.appType == 1) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.hungUp).setOnClickListener {
            hungUpChat(4)
        }
        findViewById<TextView>(R.id.changeCamera).setOnClickListener {
            val changeCamera = findViewById<TextView>(R.id.changeCamera)
            // The selected flag holds the camera choice: unselected uses the front capturer and
            // selected uses the back one. The preview stops before the capturer is swapped and
            // restarts after.
            changeCamera.isSelected = !changeCamera.isSelected
            AVChatManager.getInstance().stopVideoPreview()
            AVChatManager.getInstance()
                .setupVideoCapturer(if (!changeCamera.isSelected) mFrontVideoCapturer else mBackVideoCapturer)
            AVChatManager.getInstance().startVideoPreview()
        }
        findViewById<ImageView>(R.id.zoom).setOnClickListener {
            AndPermission.with(this)
                .overlay()
                .onGranted { data ->
                    moveTaskToBack(true)
                    val intent = Intent(this, FloatVideoWindowService::class.java)
                    intent.putExtra("to_accid", to_accid)
                    intent.putExtra("chat_type", chat_type)
                    // The result of bindService sets both flags: a successful bind marks the
                    // service active and the activity hidden, while a failed one leaves
                    // isVideoActivityShow true.
                    isStartService = bindService(intent, mVideoServiceConnection, Context.BIND_AUTO_CREATE)
                    isVideoActivityShow = !isStartService
                }
                .onDenied { data ->
                    // The user refused to enable permission.
                    ToastUtil.showToast(this, "开启悬浮窗权限才能使用此功能!")
                }
                .start()
        }
        isVideoActivityShow = true
    }

    override fun onRestart() {
        super.onRestart()
        // Returning after a zoom drops the floating-window binding, brings this activity forward
        // and resets both flags so a later zoom can bind again.
        if (isStartService) {
            unbindService(mVideoServiceConnection)
            upToFront()
            isVideoActivityShow = true
            isStartService = false
        }
        ViseLog.d("onRestart")
    }

    override fun onDestroy() {
        ImmersionBar.with(this).destroy()
        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // runs only while a binding is recorded.
        if (isStartService) unbindService(mVideoServiceConnection)
        super.onDestroy()
    }
}
