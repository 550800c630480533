/*
 * Runs a voice-call screen whose status text and buttons are driven by the inherited stateChange
 * and chatTimeOut callbacks set up in onCreate. The inherited type decides the layout. When it is
 * 2, the screen waits for the user to answer and fills the caller's details from chatData's JSON
 * extra. Otherwise it loads the callee's profile and places the call through
 * checkPermissionAndCall. The zoom button moves the task to the back and binds
 * FloatVideoWindowService, and isStartService tracks that binding so that onRestart or onDestroy
 * unbinds it once.
 */
package com.hospital.common.activity.chat

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.record.CheckReportListActivity
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.hospital.common.util.ToastUtil
import com.yanzhenjie.permission.AndPermission
import com.netease.nimlib.sdk.avchat.AVChatManager
import kotlinx.android.synthetic.main.activity_audio.*
import org.json.JSONObject

class AudioActivity : AVBaseActivity() {

    /**
     * True only while this activity holds a binding to FloatVideoWindowService; onRestart clears
     * it after unbinding, so onDestroy does not unbind a second time.
     */
    private var isStartService = false

    /**
     * Assigned when the binding connects; onServiceDisconnected leaves the old value in place.
     */
    private var floatService: FloatVideoWindowService? = null

    private val mVideoServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast expects the service to return its own MyBinder; any other IBinder makes it
            // throw ClassCastException.
            val binder = service as FloatVideoWindowService.MyBinder
            floatService = binder.service
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audio)

        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .transparentBar()
                .keyboardEnable(true)
                .init()

        // Each code only rewrites the status line, except two: 4 disables every call button, and 5
        // swaps the answer button for the speaker toggle and, for appType 2, shows the record
        // shortcuts. Codes not listed change nothing.
        stateChange = {
            when (it) {
                1 -> {
                    connectState.text = "权限受限"
                }
                2 -> {
                    connectState.text = "对方正在忙"
                }
                3 -> {
                    connectState.text = "对方不方便接听"
                }
                4 -> {
                    connectState.text = "通话结束"
                    hungUp.isEnabled = false
                    agree.isEnabled = false
                    handsFree.isEnabled = false
                }
                5 -> {
                    connectState.text = "正在通话中..."
                    agree.visibility = View.GONE
                    handsFree.visibility = View.VISIBLE
                    if (AppManager.appType == 2) {
                        medicalCase.visibility = View.VISIBLE
                        medicalImage.visibility = View.VISIBLE
                    }
                }
                6 -> {
                    connectState.text = "对方无人接听"
                }
                7 -> {
                    connectState.text = "异常"
                }
                8 -> {
                    connectState.text = "时长不足"
                }
                9 -> {
                    connectState.text = "对方不在线"
                }
            }
        }

        if (AppManager.appType == 2) {
            medicalCase.setOnClickListener {
                startActivity(Intent(this, PatientCaseListActivity::class.java).apply {
                    // The patient id is the second underscore-separated part of to_accid, so
                    // "p_42" gives 42. A value with no underscore or a non-numeric part throws
                    // when tapped.
                    putExtra("patientId", to_accid.split("_")[1].toInt())
                })
            }
            medicalImage.setOnClickListener {
                startActivity(Intent(this, CheckReportListActivity::class.java).apply {
                    putExtra("patientId", to_accid.split("_")[1].toInt())
                })
            }
        }

        // The callback gets the formatted elapsed time and the remaining seconds. At 60 seconds or
        // fewer the countdown replaces whatever status text stateChange last wrote, so remainTime
        // 45 shows a 45-second message.
        chatTimeOut = { duringTime, remainTime ->
            chatTime.text = duringTime
            if (remainTime <= 60) {
                connectState.text = "剩余时长:" + remainTime + "秒"
            }
        }

        if (type == 2) {
            connectState.text = "等待接听中..."
            // The extra is parsed only when it starts with "{". getString then requires both
            // head_pic and name, or it throws JSONException.
            if (chatData?.extra != null && chatData?.extra?.startsWith("{")!!) {
                val msg = JSONObject(chatData?.extra)
                Glide.with(this).load(msg.getString("head_pic"))
                        .into(doctorHeadImage)
                doctorName.text = msg.getString("name")
            }
            hungUp.visibility = View.VISIBLE
            agree.visibility = View.VISIBLE
            handsFree.visibility = View.GONE
        } else {
            connectState.text = "正在呼叫中..."
            hungUp.visibility = View.VISIBLE
            agree.visibility = View.GONE
            handsFree.visibility = View.VISIBLE

            // If the returned map has no entry for to_accid, the placeholder avatar stays and the
            // name is set to null.
            AppManager.getUserInfoList(listOf(to_accid)) {
                Glide.with(this)
                        .load(it[to_accid]?.avatar)
                        .placeholder(R.drawable.ic_head_image_p_44)
                        .into(doctorHeadImage)
                doctorName.text = it[to_accid]?.name
            }

            // Only the outgoing branch starts the call, after its buttons are configured.
            checkPermissionAndCall()
        }

        // This runs after both branches and overrides the hang-up visibility they set, so the
        // button shows only when appType is 1.
        hungUp.visibility = if (AppManager.appType == 1) View.VISIBLE else View.GONE
        hungUp.setOnClickListener {
            hungUpChat(4)
        }

        agree.setOnClickListener {
            receiveInComingCall()
        }

        handsFree.setOnClickListener {
            // The selected state doubles as the speaker flag, so each tap flips both together.
            handsFree.isSelected = !handsFree.isSelected
            AVChatManager.getInstance().setSpeaker(handsFree.isSelected)
        }

        zoom.setOnClickListener {
            zoomIn()
        }

        isAudioActivityShow = true
    }

    private fun zoomIn() {
        AndPermission.with(this)
                .overlay()
                .onGranted {
                    moveTaskToBack(true)
                    // bindService reports whether the bind was accepted; only then does
                    // isAudioActivityShow become false and onRestart unbind later.
                    isStartService = bindService(Intent(this, FloatVideoWindowService::class.java).apply {
                        putExtra("to_accid", to_accid)
                        putExtra("chat_type", chat_type)
                    }, mVideoServiceConnection, BIND_AUTO_CREATE)
                    isAudioActivityShow = !isStartService
                }
                .onDenied {
                    ToastUtil.showToast(this, "开启悬浮窗权限才能使用此功能!")
                }
                .start()
    }

    override fun onRestart() {
        super.onRestart()
        // When the user comes back from the floating window, the binding is dropped and the
        // activity is brought forward. The flags are reset so a later zoom can bind again.
        if (isStartService) {
            unbindService(mVideoServiceConnection)
            upToFront()
            isAudioActivityShow = true
            isStartService = false
        }
    }


    override fun onDestroy() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, hence the
        // check.
        if (isStartService) unbindService(mVideoServiceConnection)
        ImmersionBar.with(this).destroy()
        super.onDestroy()

    }
}
