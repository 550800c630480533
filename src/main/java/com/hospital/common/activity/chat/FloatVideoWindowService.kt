/*
 * Shows a small overlay window for an ongoing call while the service is bound. It removes the
 * window when unbound or destroyed. onBind reads to_accid and chat_type from the binding intent
 * and builds either a remote-video surface or a "通话中" label. It adds that view to the
 * WindowManager and keeps it in floatView so removeWindow can take it out again. Tapping the
 * window reopens the matching call activity.
 */
package com.hospital.common.activity.chat

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.hospital.common.util.ScreenUtils
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nrtc.video.render.SurfaceViewRenderer

/**
 * 通话缩小后的悬浮窗：视频通话(chat_type 3)显示对方画面，语音通话显示"通话中"；点击回到通话界面
 */
class FloatVideoWindowService : Service() {
    /**
     * Lets the bound client reach this service instance.
     */
    inner class MyBinder : Binder() {
        val service get() = this@FloatVideoWindowService
    }

    private var floatView: View? = null

    @Suppress("DEPRECATION") // TYPE_PHONE below Android 8
    override fun onBind(intent: Intent): IBinder {
        val toAccid = intent.getStringExtra("to_accid") ?: ""
        val chatType = intent.getIntExtra("chat_type", 0)
        // Only chat_type 3 is video; any other value, including a missing extra read as 0, gets
        // the voice label.
        val video = chatType == 3
        val view = if (video) {
            // The remote stream of to_accid is rendered into this surface.
            SurfaceViewRenderer(this).also { AVChatManager.getInstance().setupRemoteVideoRender(toAccid, it, false, 1) }
        } else {
            TextView(this).apply {
                text = "通话中"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#99000000"))
            }
        }
        view.setOnClickListener {
            // NEW_TASK is needed to start an activity from a Service context; REORDER_TO_FRONT
            // brings an already running call screen forward.
            startActivity(Intent(this, if (video) VideoActivity::class.java else AudioActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        // 90dp wide, and 160dp tall for video or 60dp for the voice label. The overlay window type
        // depends on the API level. NOT_FOCUSABLE leaves key input with the app underneath.
        val params = WindowManager.LayoutParams(ScreenUtils.dip2px(this, 90f), ScreenUtils.dip2px(this, if (video) 160f else 60f),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        // Pins the window to the top-right corner.
        params.gravity = Gravity.TOP or Gravity.END
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        floatView = view
        return MyBinder()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        removeWindow()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        removeWindow()
        super.onDestroy()
    }

    /**
     * Runs from both onUnbind and onDestroy; clearing floatView after the first removal means the
     * second call finds nothing to remove.
     */
    private fun removeWindow() {
        floatView?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        floatView = null
    }
}
