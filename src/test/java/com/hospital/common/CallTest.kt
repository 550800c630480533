/*
 * Drives one-to-one audio and video calls through Robolectric. A Stage starts the app, and the
 * page's chat message or a hand-built intent opens AudioActivity or VideoActivity. The
 * AVChatManager instance is then moved through callee acks, establishment, hang-ups and incoming
 * calls by its standIn methods, and its recorded fields (callAccount, hungUp, accepted, speaker,
 * capturer, remoteRenders) are asserted. Every activity a test builds is held in screens so
 * tearDown can destroy it; ends removes a finished screen first so it is not destroyed twice.
 */
package com.hospital.common

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.media.RingtoneManager
import android.view.View
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.hospital.common.activity.chat.AVBaseActivity
import com.hospital.common.activity.chat.AudioActivity
import com.hospital.common.activity.chat.VideoActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.util.AVChatSoundPlayer
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType.*
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer
import com.netease.nrtc.video.render.SurfaceViewRenderer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** One-to-one calls: calling a doctor, outgoing and incoming calls, controls, zoom, ringing */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Lazy, so outgoingCallEnds, which never calls begin, still gets a Stage from grantAll, and
     * tearDown can finish it.
     */
    private val stage by lazy { Stage() }
    /**
     * Read on each access, so every assertion sees the AVChatManager instance current at that
     * moment.
     */
    private val av get() = AVChatManager.getInstance()
    private val screens = mutableListOf<ActivityController<Activity>>()

    @After
    fun tearDown() {
        // Cleared because videoCallZooms sets it mid-test; a system property left set would carry
        // into later tests in the same JVM.
        System.clearProperty("robolectric.bindRealServices")
        // Every screen still held is taken to destroy; screens already closed by ends were removed
        // from the list, so none is destroyed twice.
        screens.forEach { it.pause().stop().destroy() }
        stage.finish()
    }

    /**
     * Grants permissions, starts the app and waits until AppManager reports a current activity,
     * which the page's chat messages need before they are sent.
     */
    private fun begin() {
        stage.grantAll()
        stage.start()
        Stage.until { AppManager.activity != null }
    }
    /**
     * Waits until the app's shadow has recorded a started activity, then consumes it with
     * nextStartedActivity, so each intent is returned only once.
     */
    private fun started(): Intent = shadowOf(stage.app).run { Stage.until { peekNextStartedActivity() != null }; nextStartedActivity }
    /**
     * Builds whatever activity class the intent names, runs it through setup and records its
     * controller for teardown.
     */
    private fun open(i: Intent) = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i)
            .setup().also { screens.add(it) }.get()
    /**
     * Opens AudioActivity directly as an outgoing call to doctor_2; outgoingCallEnds passes
     * validTime 1 and 0 to reach the countdown and the too-short ends.
     */
    private fun call(validTime: Int = 30) = open(Intent(stage.app, AudioActivity::class.java).putExtra("type", 1)
            .putExtra("chat_type", 2).putExtra("to_accid", "doctor_2").putExtra("validTime", validTime))
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun chat(chatType: Int, doctor: Int, toast: String? = null, record: Int? = null) {
        // Moves the main looper's clock on one second before each message, so successive chat
        // messages are spaced apart.
        shadowOf(stage.app.mainLooper).idleFor(Duration.ofSeconds(1))
        // With record null, JSONObject.put drops the record_id key, so the messages in
        // chatTellsWhyNot carry none.
        stage.page("chat", JSONObject().put("chatType", chatType).put("to_id", doctor).put("to_accid", "doctor_$doctor").put("record_id", record))
        // When a toast is expected, the call returns only once that toast is the latest, so
        // successive chat calls check their own answers in order.
        if (toast != null) Stage.until { ShadowToast.getTextOfLatestToast() == toast }
    }
    /**
     * Waits for both the given state text and finishing, then removes that controller and destroys
     * it; if a is not held in screens, indexOfFirst gives -1 and removeAt throws.
     */
    private fun ends(a: Activity, state: String) {
        Stage.until { a.text(R.id.connectState) == state && a.isFinishing }
        screens.removeAt(screens.indexOfFirst { it.get() == a }).pause().stop().destroy()
    }
    /**
     * Returns the activity only once AVChatManager has a current call, meaning the outgoing call
     * has been placed.
     */
    private fun placed(a: Activity) = a.also { Stage.until { av.current != null } }
    /**
     * Consumes the permission screen the app starts, then sends the
     * com.yanzhenjie.permission.bridge broadcast so the pending request resolves against the
     * current, denied, state.
     */
    private fun denied() {
        started()
        stage.app.sendBroadcast(Intent("com.yanzhenjie.permission.bridge"))
    }

    @Test
    fun patientCallsDoctor() {
        begin()
        val bus = mutableListOf<Msg>()
        // The list itself is the subscriber tag, so every Msg posted during the call is collected,
        // and unregistering with the same list stops it.
        RxBus.getDefault().subscribe(bus, object : RxBus.Callback<Msg>() { override fun onEvent(t: Msg) { bus.add(t) } })
        // the device is locked: the call screen lifts the keyguard, and its end restores it
        val keyguard = stage.app.getSystemService(KeyguardManager::class.java)
        shadowOf(keyguard).setKeyguardLocked(true)
        // chatType 2 to doctor 2 with record 1: the app starts the call screen, which open then
        // builds.
        chat(2, 2, record = 1)
        val a = placed(open(started()))
        assertEquals("doctor_2", av.callAccount)
        // The remaining time reaches the callee inside the call option's extendMessage JSON as
        // remain_time, 30 here.
        assertEquals(30, JSONObject(av.callOption.extendMessage).getInt("remain_time"))
        // The callee agrees, and the screen moves to its in-call text.
        av.standInCalleeAck(CALLEE_ACK_AGREE)
        Stage.until { a.text(R.id.connectState) == "正在通话中..." }
        // Establishing the call starts the timer, so after one second it reads 00:00:01.
        av.standInCallEstablished()
        Stage.until { a.text(R.id.chatTime) == "00:00:01" }
        a.click(R.id.handsFree)
        assertTrue(av.speaker)
        // Read before hanging up, while current is still set.
        val id = av.current.chatId
        a.click(R.id.hungUp)
        // The controls are disabled at once on hang-up, before the screen finishes.
        assertFalse(a.findViewById<View>(R.id.handsFree).isEnabled)
        assertEquals(listOf(id), av.hungUp)
        // Hang-up posts an MSG_EVALUATION Msg carrying 1.
        assertTrue(Msg(Msg.MSG_EVALUATION, 1) in bus)
        RxBus.getDefault().unregister(bus)
        ends(a, "通话结束")
        assertTrue(shadowOf(keyguard.newKeyguardLock("t")).isEnabled)
    }

    @Test
    fun chatTellsWhyNot() {
        begin()
        // Each refusal is checked by its toast: chatType 3, then doctor 3, then a chat to doctor 2
        // after every type-2 record has been removed from the API data.
        chat(3, 2, "时长不足")
        chat(2, 3, "对方不在线")
        // With no type-2 record left, the same chat that opens a call in patientCallsDoctor is
        // refused.
        stage.api.list("records").removeIf { it["type"] == 2 }
        chat(2, 2, "未购买该服务")
    }

    @Test
    fun outgoingCallEnds() {
        stage.grantAll()
        // The first call is built before any IM login and ends in the error state.
        ends(call(), "异常")
        // Logging in as patient_1 lets the following calls be placed.
        NIMClient.getService(AuthService::class.java).login(LoginInfo("patient_1", "t"))
        // Busy and reject acks each end a fresh call with their own state text.
        for ((ack, state) in listOf(CALLEE_ACK_BUSY to "对方正在忙", CALLEE_ACK_REJECT to "对方不方便接听")) {
            val a = placed(call())
            av.standInCalleeAck(ack)
            ends(a, state)
        }
        // With validTime 1, the established call shows the remaining-time text with 60 seconds.
        val last = placed(call(1))
        av.standInCallEstablished()
        Stage.until { last.text(R.id.connectState) == "剩余时长:60秒" }
        last.click(R.id.hungUp)
        ends(last, "通话结束")
        // With validTime 0, the call ends as soon as it is established.
        val over = placed(call(0))
        av.standInCallEstablished()
        ends(over, "时长不足")
        // doctor_2 goes offline, so the next call ends without being placed.
        av.standInOffline("doctor_2")
        ends(call(), "对方不在线")
        // With RECORD_AUDIO denied, the call screen asks for it; denied answers and the call ends.
        shadowOf(stage.app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        val a = call()
        denied()
        ends(a, "权限受限")
    }

    @Test
    @Config(application = DoctorApplication::class)
    fun doctorAnswers() {
        begin()
        // Gives the default ringtone a 1000 ms length in ShadowMediaPlayer so the ring can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stage.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                ShadowMediaPlayer.MediaInfo(1000, 0))
        // An incoming audio call from patient_1 whose extension carries the caller's name and
        // remain_time; the app starts the answer screen.
        val data = av.standInIncomingCall("patient_1", AVChatType.AUDIO, """{"name":"张三","head_pic":"","remain_time":30,"module_type":1}""")
        val a = open(started())
        assertTrue(AVChatSoundPlayer.instance().isPlaying)
        assertEquals("等待接听中...", a.text(R.id.connectState))
        assertEquals("张三", a.text(R.id.doctorName))
        assertEquals(View.GONE, a.findViewById<View>(R.id.hungUp).visibility)
        // The doctor's API status is 1 while a call rings, and it returns to 2 once the call has
        // ended.
        Stage.until { stage.user["status"] == 1 }
        // Back is ignored while the call waits for an answer: the screen does not finish.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.click(R.id.agree)
        Stage.until { a.text(R.id.connectState) == "正在通话中..." }
        assertEquals(listOf(data.chatId), av.accepted)
        a.click(R.id.medicalCase)
        // The medical-case button opens a screen for patientId 1, the caller.
        assertEquals(1, started().getIntExtra("patientId", 0))
        av.standInCallEstablished()
        // The ring stops once the call is established.
        Stage.until { !AVChatSoundPlayer.instance().isPlaying }
        av.standInHangUp()
        ends(a, "通话结束")
        Stage.until { stage.user["status"] == 2 }
    }

    @Test
    fun videoCallZooms() {
        begin()
        // An incoming video call from doctor_2 with no extension.
        av.standInIncomingCall("doctor_2", AVChatType.VIDEO, null)
        val v = open(started())
        v.click(R.id.agree)
        // Switching camera leaves the capturer on the back camera.
        v.click(R.id.changeCamera)
        assertFalse((av.capturer as AVChatCameraCapturer).front)
        // Zoom without overlay permission: the permission screen is consumed and the toast gives
        // the reason.
        v.click(R.id.zoom)
        denied()
        Stage.until { ShadowToast.getTextOfLatestToast() == "开启悬浮窗权限才能使用此功能!" }
        ShadowSettings.setCanDrawOverlays(true)
        // Lets the floating window's service bind for real; tearDown clears it.
        System.setProperty("robolectric.bindRealServices", "true")
        v.click(R.id.zoom)
        // Zooming hides the video screen and hands doctor_2's remote render to a
        // SurfaceViewRenderer placed in a window.
        Stage.until { !AVBaseActivity.isVideoActivityShow && av.remoteRenders["doctor_2"] is SurfaceViewRenderer }
        val float = av.remoteRenders["doctor_2"] as View
        assertTrue(float.isAttachedToWindow)
        // Clicking the float starts VideoActivity again; the held screen is then brought back
        // through restart and resume rather than built anew.
        float.performClick()
        assertEquals(VideoActivity::class.java.name, started().component?.className)
        screens[0].pause().stop().restart().resume()
        assertTrue(AVBaseActivity.isVideoActivityShow)
        // Back on screen, the remote render returns to the activity's own renderer, and the float
        // is detached.
        assertEquals(v.findViewById<View>(R.id.remoteSurfaceViewRenderer), av.remoteRenders["doctor_2"])
        Stage.until { !float.isAttachedToWindow }
        // Stopping and restarting the main activity while the call runs starts VideoActivity
        // again.
        stage.main!!.pause().stop().restart()
        assertEquals(VideoActivity::class.java.name, started().component?.className)
    }
}
