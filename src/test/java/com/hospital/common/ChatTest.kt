/*
 * Opens the chat screens from page messages and checks what they show and send. open spaces each
 * page message two looper seconds apart and sends it through Stage.page. build then makes the
 * activity the main activity starts and keeps every controller in built, so tearDown can destroy
 * them in reverse order. The far side acts through the API over OkHttp (doctorSays) and through
 * standInReceive on the IM observer. Outgoing IM messages are read from MsgService.sent and the
 * API's stored data. rows turns the message list's bound items into short strings, so whole
 * conversations are compared at once.
 */
package com.hospital.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.hospital.common.activity.TestActivity
import com.hospital.common.activity.chat.AudioActivity
import com.hospital.common.activity.chat.IMBaseActivity2
import com.hospital.common.activity.chat.VideoActivity
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.hospital.standin.Obj
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The chat screens, opened by the page's chat / teamChat messages; the other side played over the API and IM stand-ins */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Lazy, so the first reference, in open or in the also of testButton, starts the app and waits
     * for an IM account before anything else runs.
     */
    private val stage by lazy {
        Stage().apply { grantAll(); start() }.also { Stage.until { NIMClient.getService(AuthService::class.java).account != null } }
    }
    private val built = ArrayList<ActivityController<*>>()
    /**
     * Each outgoing IM message as session id and content joined by a colon, such as doctor_3:好的.
     */
    private val sent get() = NIMClient.getService(MsgService::class.java).sent.map { "${it.sessionId}:${it.content}" }
    private val im get() = NIMClient.getService(MsgServiceObserve::class.java)

    @After
    fun tearDown() {
        // Reversed so screens started later are destroyed before the screens that started them.
        built.reversed().forEach { it.pause().stop().destroy() }
        stage.finish()
        // Reset after each test so a value left on AppManager does not reach the next test.
        AppManager.isToAgent = false
    }

    /** The page sends a bridge message (a second past the last, as AntiShakeUtils asks); the screen it starts */
    private fun open(handler: String, data: String): IMBaseActivity2 {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        stage.page(handler, JSONObject(data))
        // The page message makes the main activity start the chat screen, and build picks up that
        // intent.
        return build(stage.main!!.get()) as IMBaseActivity2
    }

    @Suppress("UNCHECKED_CAST")
    private fun build(from: Activity): Activity {
        var next: Intent? = null
        // Polls the shadow of from until it has recorded a started intent and keeps it; only
        // activities started by from are seen.
        Stage.until { shadowOf(from).nextStartedActivity?.also { next = it } != null }
        val c = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup()
        built.add(c)
        return c.get()
    }

    private fun holder(a: Activity, list: Int, i: Int): View {
        val rv = a.findViewById<RecyclerView>(list)
        // Cast to a ViewHolder-typed adapter so rows can be created and bound by hand.
        @Suppress("UNCHECKED_CAST") val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder is always created with view type 0 and bound to index i, which gives the
        // row's view even when the list has not laid it out.
        return ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, i) }.itemView
    }

    /** The messages shown: > out, < in, then the text or "img " and the picture's address */
    private fun rows(a: IMBaseActivity2) = (0 until a.currentMessageCount()).map { i ->
        val v = holder(a, R.id.messageList, i)
        (if (v.findViewById<View>(R.id.portraitOut).visibility == View.VISIBLE) ">" else "<") +
                (if (v.findViewById<View>(R.id.msgImage).visibility == View.VISIBLE) "img " else "") + v.findViewById<TextView>(R.id.msgText).text
    }

    /**
     * Sets the input text and clicks send, as a user would.
     */
    private fun type(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.inputText).setText(text)
        a.findViewById<View>(R.id.sendButton).performClick()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Clicks the view, then ok in the ConfirmDialog it opens */
    private fun confirm(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        // Lets the dialog fragment commit before it is looked up by its ConfirmDialog tag.
        Stage.idle()
        ((a as AppCompatActivity).supportFragmentManager.findFragmentByTag("ConfirmDialog") as DialogFragment)
                .view!!.findViewById<View>(R.id.ok).performClick()
    }

    /** The doctor's app sends a review message through the API */
    private fun doctorSays(text: String) {
        // Posts as doctor 2 (token doctor-token-2) to patient 1 for order 1; the stored message is
        // what the review chat loads later.
        val body = FormBody.Builder().add("to_id", "1").add("type", "1").add("content", text).add("order_id", "1").build()
        OkHttpClient().newCall(Request.Builder().url(stage.api.url + "api/c2/review/sendMsg").header("token", "doctor-token-2")
                .post(body).build()).execute().close()
    }

    /**
     * Waits until some message the web page has received contains s.
     */
    private fun toPage(s: String) = Stage.until { stage.web.messagesToPage.any { s in it } }

    @Test
    fun review() {
        val a = open("chat", """{"chatType":5,"to_id":2,"to_accid":"doctor_2","record_id":1}""")
        // Record 1 starts with two messages.
        Stage.until { a.currentMessageCount() == 2 }
        type(a, "空腹 7.2")
        Stage.until { sent == listOf("doctor_2:空腹 7.2") }
        // The reply is posted to the API and also delivered over IM; the screen reaches last
        // message id 7 only after both.
        doctorSays("继续服药")
        im.standInReceive("doctor_2", MsgTypeEnum.text, "继续服药")
        Stage.until { a.lastMsgId() == 7 }
        assertEquals(listOf(">医生您好，我想复诊开药", "<您好，请说一下最近的血糖情况", ">空腹 7.2", "<继续服药"), rows(a))
        a.findViewById<View>(R.id.videoChat).performClick()
        // The video button starts VideoActivity.
        assertEquals(VideoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // the prescription tips: waiting, then approved (input closed, 查看 opens it on the page)
        im.standInReceive("doctor_2", MsgTypeEnum.tip, """{"type":2,"status":1}""")
        Stage.idle()
        assertEquals("医师已为您开具处方,请等待审核", text(a, R.id.consultationTip))
        assertTrue(shown(a, R.id.inputBar) && !shown(a, R.id.lookConsultation))
        im.standInReceive("doctor_2", MsgTypeEnum.tip, """{"type":2,"status":2,"prescription_id":1}""")
        Stage.idle()
        // Both texts are compared as one joined string.
        assertEquals("您的处方已通过审核,请查看" + "处方已审核", text(a, R.id.consultationTip) + text(a, R.id.cannotChatTip))
        assertTrue(!shown(a, R.id.inputBar) && shown(a, R.id.cannotChatTip))
        a.findViewById<View>(R.id.lookConsultation).performClick()
        assertTrue(a.isFinishing)
        toPage("/prescriptionDetails?id=1&")
    }

    @Test
    fun reviewPaging() {
        // 45 doctor messages are stored before opening, so the first load shows the newest 20, ids
        // 31 to 50.
        repeat(45) { doctorSays("m$it") }
        val a = open("chat", """{"chatType":5,"to_id":2,"to_accid":"doctor_2","record_id":1}""")
        Stage.until { a.currentMessageCount() == 20 }
        assertEquals(31 to 50, a.firstMsgId() to a.lastMsgId())
        // the second of a pair of older-page requests fails: the next load pairs its own two replies
        var reads = 0
        // The API's messages list is swapped for a copy whose second iteration throws, so exactly
        // one request fails.
        stage.api.data["messages"] = object : ArrayList<Obj>(stage.api.list("messages")) {
            // reads counts every iteration; only the second throws, and later ones read normally.
            override fun iterator() = if (++reads == 2) throw IllegalStateException("断开") else super.iterator()
        }
        a.updateMessageList(1)
        Stage.until { reads >= 2 }
        // A real sleep lets the failed request finish off the main thread before the looper is
        // idled; the count must stay at 20.
        Thread.sleep(500)
        Stage.idle()
        assertEquals(20, a.currentMessageCount())
        // older: the 20 before the first shown, from pages 1+2 of 25, then the 7 left on pages 2+3
        a.updateMessageList(1)
        Stage.until { a.currentMessageCount() == 40 }
        // The 20 older messages bring the first id down from 31 to 11.
        assertEquals(11, a.firstMsgId())
        a.updateMessageList(1)
        // The last load adds the remaining 7, giving 47 rows: the two seeded messages and m0 to
        // m44.
        Stage.until { a.currentMessageCount() == 47 }
        assertEquals(listOf(">医生您好，我想复诊开药", "<您好，请说一下最近的血糖情况") + (0..44).map { "<m$it" }, rows(a))
    }

    @Test
    fun reviewNewest() {
        val data = """{"chatType":5,"to_id":2,"to_accid":"doctor_2"}"""
        // the newest prescription 6 sits on review record 21: the chat opens on 21 with its messages
        stage.api.list("records").add(LinkedHashMap(stage.api.find("records", 1)).apply { put("id", 21) })
        stage.api.list("prescriptions").add(LinkedHashMap(stage.api.find("prescriptions", 1)).apply { put("id", 6); put("record_id", 21) })
        stage.api.list("messages").add(LinkedHashMap(stage.api.find("messages", 1)).apply { put("id", 9); put("record_id", 21) })
        val a = open("chat", data)
        // No record_id was sent, yet the started intent carries 21, the record of the newest
        // prescription.
        assertEquals(21, a.intent.getIntExtra("record_id", 0))
        Stage.until { a.currentMessageCount() == 1 }
        // With no prescriptions left, the same chat message is refused with a toast instead of
        // opening a screen.
        stage.api.list("prescriptions").clear()
        // Another two looper seconds, so the repeat message is spaced from the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        stage.page("chat", JSONObject(data))
        Stage.until { ShadowToast.getTextOfLatestToast() == "复诊未开始" }
    }

    @Test
    @Config(application = DoctorApplication::class)
    fun reviewDoctor() {
        // Doctor side with prescription_state 2: the same two messages show with their directions
        // reversed, the input stays open and no tip is added.
        val a = open("chat", """{"chatType":5,"to_id":1,"to_accid":"patient_1","record_id":1,"prescription_state":2}""")
        Stage.until { a.currentMessageCount() == 2 }
        assertEquals(listOf("<医生您好，我想复诊开药", ">您好，请说一下最近的血糖情况"), rows(a))
        assertTrue(shown(a, R.id.inputBar) && a.findViewById<ViewGroup>(R.id.tipContainer).childCount == 0)
        a.findViewById<View>(R.id.medicalCase).performClick()
        val case = shadowOf(a).nextStartedActivity
        assertEquals(PatientCaseListActivity::class.java.name to 1, case.component!!.className to case.getIntExtra("patientId", 0))
        // The action button finishes the screen and sends the recipe-details path for id 1 to the
        // page.
        a.findViewById<View>(R.id.actionButton).performClick()
        assertTrue(a.isFinishing)
        toPage("/recipe-details?id=1")
    }

    @Test
    fun inquiry() {
        // record_id is passed as the string "4".
        val a = open("chat", """{"chatType":1,"to_id":2,"to_accid":"doctor_2","record_id":"4"}""")
        // Also waits for the tip view, which may not exist yet when the first message appears.
        Stage.until { a.currentMessageCount() == 1 && a.findViewById<View>(R.id.consultationTip) != null }
        assertEquals("问题: 最近空腹血糖偏高怎么办？", text(a, R.id.consultationTip))
        assertEquals(listOf("<建议控制饮食，按时服药，一周后复查"), rows(a))
        type(a, "谢谢医生")
        Stage.until { sent == listOf("doctor_2:谢谢医生") }
        // The sent text is also stored on the API as the first message of question 4.
        assertEquals("谢谢医生", stage.api.messages("question", 4)[0]["content"])
        // Confirming the subtitle action ends the inquiry: the input hides and question 1 gets
        // status 2.
        confirm(a, R.id.toolbarSubtitle)
        Stage.until { !shown(a, R.id.inputBar) }
        assertEquals(2, stage.api.find("questions", 1)["status"])
    }

    @Test
    @Config(application = DoctorApplication::class)
    fun inquiryDoctor() {
        val a = open("chat", """{"chatType":4,"to_id":1,"to_accid":"patient_1","record_id":"4","question_id":"1"}""")
        Stage.until { a.currentMessageCount() == 1 }
        assertEquals(listOf(">建议控制饮食，按时服药，一周后复查"), rows(a))
        // The doctor first asks to end, which shows a toast; the cancel action then confirms and
        // closes, leaving question 1 with apply_finish 1 and status 3.
        confirm(a, R.id.toolbarSubtitle)
        Stage.until { ShadowToast.getTextOfLatestToast() == "已申请结束咨询" }
        confirm(a, R.id.toolbarCancel)
        Stage.until { a.isFinishing }
        assertEquals(1 to 3, stage.api.find("questions", 1).let { it["apply_finish"] to it["status"] })
    }

    @Test
    @Config(application = DoctorApplication::class)
    fun transferAndTools() {
        val a = open("chat", """{"chatType":6,"to_id":3,"to_accid":"doctor_3","record_id":1}""")
        Stage.until { a.currentMessageCount() == 1 }
        assertEquals(listOf(">这位患者血压偏高，请您会诊"), rows(a))
        type(a, "好的")
        Stage.until { sent == listOf("doctor_3:好的") }
        // album: the picture is uploaded and sent as an image
        holder(a, R.id.toolsList, 0).performClick()
        var pick: Intent? = null
        Stage.until { shadowOf(a).nextStartedActivity?.also { pick = it } != null }
        assertEquals(Intent.ACTION_PICK, pick!!.action)
        val f = File(a.cacheDir, "p.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The picture goes out as a second IM message; its API content is the uploaded address,
        // and the part after files/ keys the stored bytes.
        Stage.until { sent.size == 2 }
        val url = stage.api.messages("transfer", 1)[0]["content"] as String
        assertArrayEquals(byteArrayOf(1, 2, 3), stage.api.files[url.substringAfter("files/")])
        Stage.until { a.currentMessageCount() == 3 }
        assertEquals(">img $url", rows(a)[2])
        // 3: the call dialog, audio
        holder(a, R.id.toolsList, 2).performClick()
        // The dialog's audio choice starts AudioActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.selectAudio).performClick()
        assertEquals(AudioActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(application = DoctorApplication::class)
    fun textConsultation() {
        // teamChat with chat_type 1 opens the text consultation; typed text reaches every account
        // in account_list except doctor_2.
        val a = open("teamChat", """{"chat_type":1,"chat_id":"1","is_sponsor":true,"module_type":1,"room_id":"r1",
            |"patient_id":1,"patient_accid":"patient_1","account_list":["doctor_2","doctor_3","patient_1"]}""".trimMargin())
        Stage.until { a.currentMessageCount() == 1 }
        assertEquals(listOf(">会诊开始，请各位查看病历"), rows(a))
        type(a, "同意")
        Stage.until { sent == listOf("doctor_3:同意", "patient_1:同意") }
        assertEquals("同意", stage.api.messages("consult", 1)[0]["content"])
        // Confirming ends it: consultation 1 gets status 2 and the page is sent the feedback path
        // for id 1.
        confirm(a, R.id.toolbarSubtitle)
        Stage.until { a.isFinishing }
        assertEquals(2, stage.api.find("consultations", 1)["status"])
        toPage("/fill-feedback?id=1")
    }

    @Test
    fun customerService() {
        // the agent is not serving: the robot answers and the exchange is saved
        val a = open("chat", """{"chatType":99}""")
        type(a, "怎么挂号")
        Stage.until { a.currentMessageCount() == 2 }
        assertEquals(listOf(">怎么挂号", "<您可以在首页点击“预约挂号”，选择科室和医生后挂号。"), rows(a))
        Stage.until { stage.api.messages("cs", null).isNotEmpty() }
        // The robot exchange is stored on the API addressed to user 9.
        assertEquals(9, stage.api.messages("cs", null)[0]["to_id"])
        // serving: over IM to the agent, whose answer shows
        stage.api.user(9)["cs_status"] = 1
        val b = open("chat", """{"chatType":99}""")
        type(b, "你好")
        // Checked without waiting: the IM send happens on the click itself.
        assertEquals(listOf("cs_9:你好"), sent)
        im.standInReceive("cs_9", MsgTypeEnum.text, "您好，请问有什么可以帮您")
        Stage.until { b.currentMessageCount() == 2 }
        // no agent: nothing opens
        stage.api.list("users").removeIf { it["type"] == 3 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        stage.page("chat", JSONObject("""{"chatType":99}"""))
        // A real sleep lets any request finish before checking that nothing was started.
        Thread.sleep(1000)
        Stage.idle()
        assertNull(shadowOf(stage.main!!.get()).nextStartedActivity)
    }

    @Test
    fun testButton() {
        // TestActivity is built directly; the also touches stage so the app is started and logged
        // in first.
        val t = Robolectric.buildActivity(TestActivity::class.java.also { stage }).setup().also { built.add(it) }.get()
        t.findViewById<View>(R.id.sendButton).performClick()
        // The test button starts a chat whose typed messages go to sample_account_01.
        t.findViewById<View>(R.id.testButton).performClick()
        val a = build(t) as IMBaseActivity2
        type(a, "转人工")
        assertEquals(listOf("sample_account_01:转人工"), sent)
    }
}
