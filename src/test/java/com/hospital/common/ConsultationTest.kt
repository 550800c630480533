/*
 * Runs multi-party video rooms in MultiAVChatActivity, for consultations (module 1) and ward
 * rounds (module 2). open starts the app for a test's first screen and runs the given sender,
 * either a teamChat page message or an IM invite. It then builds the started screen and waits
 * until AVChatManager is in a room and AppManager has a chat id. close waits for finishing and
 * destroys the screen. Joins, leaves, video frames and controls come through AVChatManager's
 * standIn methods, and tiles reads which grid tiles show an avatar rather than video.
 */
package com.hospital.common

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.hospital.common.activity.chat.MultiAVChatActivity
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.ConfirmDialog
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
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
import java.time.Duration

/** Consultations and ward rounds: the room, invites, members, controls, the end */
@RunWith(RobolectricTestRunner::class)
class ConsultationTest {
    private val stage by lazy { Stage() }
    private val av get() = AVChatManager.getInstance()
    private val sent get() = NIMClient.getService(MsgService::class.java).sent
    private val screens = mutableListOf<ActivityController<MultiAVChatActivity>>()

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        stage.finish()
    }

    /**
     * m fills module_type, chat_id and room_id, so team(1) is room_1 with chat 1; account_list and
     * patient_accid name the members.
     */
    private fun team(m: Int) = JSONObject("""{"chat_id":"$m","chat_type":3,"is_sponsor":true,"module_type":$m,"room_id":"room_$m",
            "patient_id":1,"patient_accid":"patient_1","account_list":["doctor_2","doctor_3"]}""")
    private fun open(send: () -> Unit): MultiAVChatActivity {
        // Only a test's first screen starts the app; a second open reuses the running stage.
        if (screens.isEmpty()) {
            stage.grantAll()
            stage.start()
            Stage.until { AppManager.activity != null }
        }
        send()
        val i = shadowOf(stage.app).run { Stage.until { peekNextStartedActivity() != null }; nextStartedActivity }
        val c = Robolectric.buildActivity(MultiAVChatActivity::class.java, i).setup()
        screens.add(c)
        // A screen counts as open only once the room is joined and a chat id is set.
        Stage.until { av.room != null && AppManager.chatId != 0L }
        return c.get()
    }
    private fun close(m: MultiAVChatActivity) {
        Stage.until { m.isFinishing }
        screens.removeAt(screens.indexOfFirst { it.get() == m }).pause().stop().destroy()
    }
    /** Each tile: avatar (true) or video */
    private fun MultiAVChatActivity.tiles(): List<Boolean> {
        // A short looper advance lets adapter updates lay out before the tiles are read.
        shadowOf(mainLooper).idleFor(Duration.ofMillis(100))
        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until rv.childCount).map { i ->
            listOf(R.id.coverImage0, R.id.coverImage2, R.id.coverImage4, R.id.coverImage6)
                    .firstNotNullOf { rv.getChildAt(i).findViewById<View>(it) }.visibility == View.VISIBLE
        }
    }
    private fun FragmentActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun FragmentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun FragmentActivity.confirm(): Int {
        Stage.idle()
        val d = supportFragmentManager.findFragmentByTag("ConfirmDialog") as ConfirmDialog
        d.view!!.findViewById<View>(R.id.ok).performClick()
        // Returns the dialog's type argument, so a test can tell which confirmation it accepted.
        return d.arguments!!.getInt("type")
    }
    private fun consultation(id: Int) = stage.api.find("consultations", id)

    @Test
    @Config(application = DoctorApplication::class)
    fun sponsorHoldsConsultation() {
        val bus = mutableListOf<Msg>()
        RxBus.getDefault().subscribe(bus, object : RxBus.Callback<Msg>() { override fun onEvent(t: Msg) { bus.add(t) } })
        val m = open { stage.page("teamChat", team(1)) }
        val id = AppManager.chatId
        assertEquals("会诊", m.text(R.id.toolbarTitle))
        assertEquals("room_1", av.room)
        // The chat id is written to consultation 1 as channel_id, and the doctor's status goes to
        // 1.
        Stage.until { consultation(1)["channel_id"] == "$id" && stage.user["status"] == 1 }
        assertEquals(listOf("patient_1", "doctor_3"), sent.map { it.sessionId })
        // Each invite is custom type 2001 without push, and its data tells the invitee it is not
        // the sponsor.
        for (it in sent) JSONObject(it.content).run {
            assertEquals(2001, getInt("type"))
            assertFalse(it.config.enablePush || JSONObject(getString("data")).getBoolean("is_sponsor"))
        }
        // Only the local tile, showing video.
        assertEquals(listOf(false), m.tiles())
        av.standInUserJoined("doctor_3")
        av.standInUserJoined("patient_1")
        // Joined members show avatars until their first video frame arrives.
        assertEquals(listOf(false, true, true), m.tiles())
        av.standInFirstVideoFrame("doctor_3")
        assertEquals(listOf(false, false, true), m.tiles())
        // Control 8 from doctor_3 covers its tile again.
        av.standInControl("doctor_3", 8)
        assertEquals(listOf(false, true, true), m.tiles())
        m.click(R.id.mute)
        assertTrue(av.mute)
        m.click(R.id.changeToAudio)
        // Switching to audio covers every tile, the local one too.
        assertEquals(listOf(true, true, true), m.tiles())
        m.click(R.id.changeCamera)
        assertFalse((av.capturer as AVChatCameraCapturer).front)
        m.click(R.id.medicalCase)
        assertEquals(PatientCaseListActivity::class.java.name, shadowOf(m).nextStartedActivity.component?.className)
        av.standInUserLeft("patient_1")
        assertEquals(listOf(true, true), m.tiles())
        m.click(R.id.hungUp)
        // Hang-up asks for a confirmation of type 3.
        assertEquals(3, m.confirm())
        close(m)
        // The recorded controls are 8 and then 100, each sent on the chat id.
        assertEquals(listOf("$id:8", "$id:100"), av.controls)
        assertEquals(2, consultation(1)["status"])
        assertTrue(Msg(Msg.MSG_END_CONSULTATION, "1") in bus)
        RxBus.getDefault().unregister(bus)
        // Ending clears the room and resets the chat id to 0.
        assertTrue(av.room == null && AppManager.chatId == 0L)
        Stage.until { stage.user["status"] == 2 }
    }

    @Test
    fun patientJoinsOnInvite() {
        // The same 2001 shape the sponsor sends, with the team data as a string.
        val invite = JSONObject().put("type", 2001).put("data", team(2).toString()).toString()
        val receive = { NIMClient.getService(MsgServiceObserve::class.java).standInReceive("doctor_2", MsgTypeEnum.custom, invite) }
        val m = open { receive() }
        assertEquals("查房", m.text(R.id.toolbarTitle))
        assertEquals("挂断", m.text(R.id.hungUp))
        // Joining by invite sends no invites of its own.
        assertTrue(sent.isEmpty())
        // Control 100 from doctor_2 closes the patient's screen.
        av.standInControl("doctor_2", 100)
        close(m)
        val last = open { receive() }
        // The second time, the patient leaves by pressing back and confirming.
        last.onBackPressed()
        last.confirm()
        close(last)
        // Consultation 2 ends with status 2 and no channel_id.
        assertEquals(listOf(2, null), consultation(2).run { listOf(get("status"), get("channel_id")) })
    }

    @Test
    @Config(application = DoctorApplication::class)
    fun gridFollowsMembers() {
        val m = open { stage.page("teamChat", team(1)) }
        val rv = m.findViewById<RecyclerView>(R.id.recyclerView)
        // Expected span sizes for 1 to 7 members: three members give 6, 3, 3, and seven give 6
        // each.
        val spans = listOf(listOf(6), listOf(3, 3), listOf(6, 3, 3), List(4) { 3 }, listOf(3, 3, 2, 2, 2), List(6) { 2 }, List(7) { 6 })
        // Layout of the first item for each count, item_video_live0, 2, 4, 4, 6, 6, 0, looked up
        // by name through reflection on R.layout.
        val layouts = listOf(0, 2, 4, 4, 6, 6, 0).map { R.layout::class.java.getField("item_video_live$it").getInt(null) }
        spans.forEachIndexed { n, s ->
            if (n > 0) av.standInUserJoined("doctor_${n + 2}")
            m.tiles()
            assertEquals(n + 1, rv.adapter!!.itemCount)
            assertEquals(s, s.indices.map { (rv.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(it) })
            assertEquals(layouts[n], rv.adapter!!.getItemViewType(0))
        }
    }
}
