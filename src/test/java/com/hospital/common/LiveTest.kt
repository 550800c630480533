/*
 * Drives the live-broadcast screens through the page's videoLive message. open builds a fresh
 * Stage, waits for a current activity, sends the live description and returns the intent the main
 * screen then started. anchor builds VideoLiveActivity from that intent, checks the room, live
 * parameters, preview and renderer handed to AVChatManager, and ends the live through the confirm
 * dialog. viewer builds VideoLivePlayerActivity and checks the elapsed-time label and the player's
 * state. tearDown finishes the stage that open created, so every test must call open first.
 */
package com.hospital.common

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.hospital.common.activity.live.VideoLiveActivity
import com.hospital.common.activity.live.VideoLivePlayerActivity
import com.hospital.common.common.AppManager
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.util.TimeUtils
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.model.AVChatParameters
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Live broadcasts, opened by the page's videoLive message in the doctor app */
@RunWith(RobolectricTestRunner::class)
@Config(application = DoctorApplication::class)
class LiveTest {
    /**
     * Assigned only in open; tearDown reads it, so a test that skipped open would throw there.
     */
    private lateinit var stage: Stage
    /**
     * The anchor's live URL parameter and the viewer's player data source must both equal this
     * value.
     */
    private val url = "rtmp://127.0.0.1/live/1"

    @After
    fun tearDown() = stage.finish()

    private fun open(live: JSONObject): Intent {
        stage = Stage()
        stage.grantAll()
        val main = stage.start()
        Stage.until { AppManager.activity != null }
        // The shared identifiers are added in place to the caller's JSON; live_id 1 is the lives
        // record that anchor later reads from stage.api.
        stage.page("videoLive", live.put("live_id", 1).put("room_id", "live_room_1").put("anchor_accid", "doctor_2")
                .put("anchor_id", 2).put("rtmp_url", url))
        // nextStartedActivity takes the intent off the shadow's queue, so it can be returned only
        // once.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun anchor() {
        val live = Robolectric.buildActivity(VideoLiveActivity::class.java, open(JSONObject().put("is_anchor", true))).setup()
        val record = stage.api.find("lives", 1)
        // The AVChat checks wait until the record's status is 1; ending the live later has to move
        // it to 2.
        Stage.until { record["status"] == 1 }
        val av = AVChatManager.getInstance()
        assertEquals("live_room_1", av.room)
        assertEquals(true, av.parameters[AVChatParameters.KEY_SESSION_LIVE_MODE])
        assertEquals(url, av.parameters[AVChatParameters.KEY_SESSION_LIVE_URL])
        assertTrue(av.preview)
        assertSame(live.get().findViewById<View>(R.id.liveRenderer), av.localRender)
        // ending asks first, then marks the live ended, leaves the room and has the page reload its list
        live.get().findViewById<View>(R.id.endLive).performClick()
        Stage.idle()
        val ask = live.get().supportFragmentManager.findFragmentByTag("ConfirmDialog") as ConfirmDialog
        ask.view!!.findViewById<View>(R.id.ok).performClick()
        // The screen finishing marks the end flow as done, so the status and room checks run only
        // after it.
        Stage.until { live.get().isFinishing }
        assertEquals(2, record["status"])
        assertNull(av.room)
        // The reload reaches the page as a message carrying /medical?time=, the same path the
        // live-list-update event produces in MainScreenTest.events.
        Stage.until { stage.web.messagesToPage.any { it.contains("/medical?time=") } }
        live.pause().stop().destroy()
    }

    @Test
    fun viewer() {
        // Registers 3600000 ms of media at the live URL with a preparation delay of 0, so the
        // shadow player can prepare and reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3600000, 0))
        // The start is 90 × 60000 ms back, so the label should show 01:30 followed by the seconds.
        val started = TimeUtils.milliseconds2String(System.currentTimeMillis() - 90 * 60000)
        val intent = open(JSONObject().put("is_anchor", false).put("live_start_time", started))
        val screen = Robolectric.buildActivity(VideoLivePlayerActivity::class.java, intent).setup()
        val a = screen.get()
        val time = a.findViewById<TextView>(R.id.liveTime)
        Stage.until { time.text.startsWith("已直播 01:30:") }
        // player is a private field of the activity, read through reflection to reach its
        // MediaPlayer shadow.
        val player = VideoLivePlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a)
        val shadow = shadowOf(player as MediaPlayer)
        assertEquals(DataSource.toDataSource(url), shadow.dataSource)
        Stage.until { shadow.state == ShadowMediaPlayer.State.STARTED }
        screen.pause().stop().destroy()
    }
}
