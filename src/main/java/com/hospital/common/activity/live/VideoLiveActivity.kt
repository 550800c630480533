/*
 * Runs the anchor side of a live broadcast. onCreate turns on the AVChat engine in live mode with
 * the RTMP url from the intent, starts the camera preview into liveRenderer and joins roomId. Once
 * the join succeeds, inRoom is set and the server is told the live has started with status 1.
 * Ending goes through a confirm dialog that reports status 2, tears the room down via leaveRoom,
 * posts MSG_LIVE_LIST_UPDATE on RxBus and finishes. onDestroy calls leaveRoom again, and the
 * inRoom flag makes the teardown run at most once per join.
 */
package com.hospital.common.activity.live

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.Msg
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.http.Api
import com.hospital.common.other.SimpleAVChatCallback
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import com.netease.nimlib.sdk.avchat.model.AVChatData
import com.netease.nimlib.sdk.avchat.model.AVChatParameters
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory
import com.netease.nrtc.video.render.SurfaceViewRenderer

/**
 * 主播: 以直播模式加入房间推流, 预览摄像头; 结束后通知页面刷新直播列表
 */
class VideoLiveActivity : BaseActivity() {
    /**
     * Read lazily from the intent on first use; it is 0 when the extra is missing.
     */
    private val liveId by lazy { intent.getIntExtra("live_id", 0) }
    private val roomId by lazy { intent.getStringExtra("room_id") ?: "" }
    /**
     * True only between the join callback and the first leaveRoom. It keeps the end-of-live path
     * and onDestroy from leaving the room twice.
     */
    private var inRoom = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_live)
        // The end button reuses the back-press flow, so both ways ask before ending the live.
        findViewById<View>(R.id.endLive).setOnClickListener { onBackPressed() }
        val manager = AVChatManager.getInstance()
        manager.enableRtc()
        val params = AVChatParameters()
        params.setBoolean(AVChatParameters.KEY_SESSION_LIVE_MODE, true)
        params.setString(AVChatParameters.KEY_SESSION_LIVE_URL, intent.getStringExtra("rtmp_url"))
        // Live mode and the push url go into the parameters here, before video is enabled and the
        // room is joined below.
        manager.setParameters(params)
        manager.enableVideo()
        manager.setupVideoCapturer(AVChatVideoCapturerFactory.createCameraCapturer(true, false))
        manager.setupLocalVideoRender(findViewById<SurfaceViewRenderer>(R.id.liveRenderer), false, 1)
        manager.startVideoPreview()
        manager.joinRoom2(roomId, AVChatType.VIDEO, SimpleAVChatCallback<AVChatData>("加入直播间") {
            inRoom = true
            // 直播开始
            Api.updateLiveState(liveId, 1, {})
        })
    }

    // 返回即结束直播
    override fun onBackPressed() {
        val dialog = ConfirmDialog()
        dialog.arguments = Bundle().apply {
            putInt("type", 100)
            putString("content", "您确定要结束直播吗？")
        }
        // Only result code 1 ends the live. Leaving, the list refresh and finish all wait for the
        // server to accept status 2. The short form of updateLiveState drops errors, so if that
        // call fails the screen stays open.
        dialog.setListener { i, _ ->
            if (i == 1) Api.updateLiveState(liveId, 2, {
                leaveRoom()
                RxBus.getDefault().post(Msg(Msg.MSG_LIVE_LIST_UPDATE))
                finish()
            })
        }.show(supportFragmentManager, "ConfirmDialog")
    }

    private fun leaveRoom() {
        if (!inRoom) return
        inRoom = false
        val manager = AVChatManager.getInstance()
        manager.stopVideoPreview()
        manager.disableVideo()
        // leaveRoom2 gets an empty success action, and disableRtc follows at once without waiting
        // for it.
        manager.leaveRoom2(roomId, SimpleAVChatCallback<Void?>("离开直播间") {})
        manager.disableRtc()
    }

    override fun onDestroy() {
        leaveRoom()
        super.onDestroy()
    }

    companion object {
        /**
         * Only live_id, room_id and rtmp_url go into the intent; these are the three extras
         * onCreate reads.
         */
        fun startVideoLive(activity: Activity, liveId: Int, roomId: String, anchorAccid: String, anchorId: Int, rtmpUrl: String) {
            val intent = Intent(activity, VideoLiveActivity::class.java)
            intent.putExtra("live_id", liveId)
            intent.putExtra("room_id", roomId)
            intent.putExtra("rtmp_url", rtmpUrl)
            activity.startActivity(intent)
        }
    }
}
