/*
 * Plays a live stream for a viewer. MediaPlayer loads the RTMP url from the intent asynchronously
 * and starts itself once prepared. The SurfaceHolder callbacks attach and detach its display as
 * playerSurface comes and goes. A one-second Rx timer shows how long the live has run, counted
 * from the start_time extra. onDestroy stops the timer before it releases the player.
 */
package com.hospital.common.activity.live

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * 观众: 播放直播流, 显示已直播的时长
 */
class VideoLivePlayerActivity : BaseActivity(), SurfaceHolder.Callback {
    /**
     * Created with the activity and released only in onDestroy; the same instance serves every
     * surface callback.
     */
    private val player = MediaPlayer()
    private var timer: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_live_player)
        findViewById<View>(R.id.toolbarBack).setOnClickListener { finish() }
        val startTime = intent.getLongExtra("start_time", 0)
        val liveTime = findViewById<TextView>(R.id.liveTime)
        // 每秒更新
        timer = Observable.interval(0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            liveTime.text = "已直播 " + TimeUtils.duration2String(System.currentTimeMillis() - startTime)
        }
        findViewById<SurfaceView>(R.id.playerSurface).holder.addCallback(this)
        player.setOnPreparedListener { it.start() }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            ToastUtil.showToast(this, "直播加载失败")
            true
        }
        // setDataSource and prepareAsync can throw straight away. Failures that happen later
        // during preparation arrive through the error listener instead.
        try {
            player.setDataSource(intent.getStringExtra("rtmp_url"))
            player.prepareAsync()
        } catch (e: Exception) {
            ToastUtil.showToast(this, "直播加载失败")
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) = player.setDisplay(holder)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) = player.setDisplay(null)

    override fun onDestroy() {
        // Disposing first keeps the timer from writing to liveTime while the screen is being torn
        // down.
        timer?.dispose()
        player.release()
        super.onDestroy()
    }

    companion object {
        /**
         * Only rtmp_url and start_time reach the intent. start_time is subtracted from
         * System.currentTimeMillis, so it must be in milliseconds.
         */
        fun joinVideoLive(activity: Activity, liveId: Int, roomId: String, anchorAccid: String, anchorId: Int, rtmpUrl: String, startTime: Long) {
            val intent = Intent(activity, VideoLivePlayerActivity::class.java)
            intent.putExtra("rtmp_url", rtmpUrl)
            intent.putExtra("start_time", startTime)
            activity.startActivity(intent)
        }
    }
}
