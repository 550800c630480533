/*
 * Checks the page handlers that reach outside the app: file picking, certification through
 * ServiceFactory, dialling, sharing, location, opening and downloading files, report lists and
 * payment. main resets two static holders so that each test starts as a new device, then creates
 * and starts the Stage and waits for its page URL. reply sends a handler call and waits for the
 * answer, and end finishes the stage. Results are read from Robolectric shadows of activities and
 * system services, from the stage's api records and files, and from the static state kept by the
 * share, certification and billing classes.
 */
package com.hospital.common

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.TextView
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.wechat.Wechat
import cn.jiguang.share.weibo.SinaWeibo
import com.alipay.mobile.android.verify.sdk.ServiceFactory
import com.blankj.rxbus.RxBus
import com.hospital.common.activity.chat.InquiryQuestionActivity
import com.hospital.common.activity.record.CheckReportListActivity
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.Msg
import com.hospital.standin.pay.BillingStandIn
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.utils.FileProvider
import com.yanzhenjie.permission.bridge.BridgeActivity
import org.json.JSONObject
import org.robolectric.shadows.ShadowEnvironment
import com.hospital.common.common.DownloadManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import android.location.LocationManager as Lm

/** Bridge handlers that reach outside: file picking, face check, phone, share, location, files, reports, pay */
@RunWith(RobolectricTestRunner::class)
class OutsideTest {
    /**
     * Nullable until main runs; st throws if a test reaches end without having called main.
     */
    private var s: Stage? = null
    private val st get() = s!!

    @After
    fun end() {
        st.finish()
    }

    private fun main(): Activity {
        // X5's FileProvider keeps the folders of the first test that used it; each test is a new device
        (FileProvider::class.java.getDeclaredField("c").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // DownloadManager keeps the external storage folder of the first test in this JVM; this device keeps it too
        val kept = File(DownloadManager::class.java.getDeclaredField("path").apply { isAccessible = true }.get(DownloadManager) as String)
        // External storage is set to the parent of the kept download path, and that folder is
        // created, so the kept path lies inside this test's storage.
        ShadowEnvironment.setExternalStorageDirectory(kept.parentFile.apply { mkdirs() }.toPath())
        s = Stage().apply { grantAll() }
        val m = st.start()
        Stage.until { st.loadedUrl != null }
        return m
    }

    private fun reply(handler: String, data: Any? = null): String {
        val r = st.page(handler, data)
        Stage.until { r() != null }
        return r()!!
    }

    @Test
    fun filePick() {
        val m = main()
        // Refusing CAMERA makes the first pick ask for it on the main activity itself.
        shadowOf(st.app).denyPermissions(CAMERA)
        // Type 2 parameters apply to a single pick, and that pick opens the camera.
        assertEquals("", reply("setImageParam", JSONObject().put("type", 2)))
        var got: Uri? = null
        val pick = { st.web.webChromeClient.openFileChooser(ValueCallback { got = it }, "image/*", "") }
        pick()
        val ask = shadowOf(m).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), ask.requestedPermissions)
        // Granting starts the capture, and its result hands the EXTRA_OUTPUT uri to the page's
        // callback.
        m.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        shadowOf(m).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT), got)
        // the parameters served one pick: the next opens the album, and a cancel gives the page null
        pick()
        val album = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, album.action)
        shadowOf(m).receiveResult(album, Activity.RESULT_CANCELED, null)
        assertNull(got)
    }

    private fun cert(idCard: String, status: String): () -> String? {
        // The nth request is expected to carry certifyId certify_n, where n counts the certs
        // records that exist before this call.
        val n = st.api.list("certs").size + 1
        val r = st.page("certAuth", JSONObject().put("name", "张三").put("id_card", idCard))
        Stage.until { ServiceFactory.standInRequest()?.getString("certifyId") == "certify_$n" }
        // The verify request's URL must point at the stage's api.
        assertTrue(ServiceFactory.standInRequest()!!.getString("url").startsWith(st.api.url))
        // status is returned as the verify result, which tells the outcomes below apart.
        ServiceFactory.standInAnswer(status)
        Stage.idle()
        return r
    }

    @Test
    fun certAuth() {
        main()
        val ok = cert("110101199001011234", "9001")
        // With 9001 no reply comes until the main screen resumes, and the page then gets "1".
        assertNull(ok())
        st.main!!.pause().resume()
        Stage.until { ok() != null }
        assertEquals("1", ok())
        val failed = cert("1", "9001")
        // An id card of "1" with 9001 still answers "0" when the result arrives through a view
        // intent.
        st.main!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("yingkang://cert?queryResult=true")))
        Stage.until { failed() != null }
        assertEquals("0", failed())
        val sent = st.web.messagesToPage.size
        // 6001 answers "0" right away and sends exactly one message to the page.
        assertEquals("0", cert("110101199001011234", "6001")())
        assertEquals(sent + 1, st.web.messagesToPage.size)
    }

    @Test
    fun callPhone() {
        val m = main()
        // With the permission granted, the handler answers empty and a dial intent carries tel:
        // followed by the number.
        assertEquals("", st.page("callPhone", "10086")())
        Stage.until { shadowOf(m).peekNextStartedActivity() != null }
        val dial = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)
        // without the permission the user refuses it in the system's request
        shadowOf(st.app).denyPermissions(CALL_PHONE)
        assertEquals("", st.page("callPhone", "10086")())
        Stage.until { shadowOf(m).peekNextStartedActivity() != null }
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, shadowOf(m).nextStartedActivity).setup()
        val ask = shadowOf(bridge.get()).lastRequestedPermission
        bridge.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Stage.until { ShadowToast.getTextOfLatestToast() == "缺少相关权限" }
        bridge.destroy()
    }

    @Test
    fun share() {
        main()
        // The shared list lives in JShareInterface and survives between tests, so it is cleared
        // first.
        JShareInterface.standInShared.clear()
        fun share(image: String, platform: Int) {
            // The link under herf comes back as the shared URL.
            val page = JSONObject().put("title", "控糖讲座").put("summary", "饮食要点").put("herf", st.api.url + "web/talk")
            assertEquals("", st.page("share", page.put("imageUrl", st.api.url + "files/" + image))())
            ShadowDialog.getLatestDialog().findViewById<View>(platform).performClick()
        }
        share("head.png", R.id.shareWechat)
        Stage.until { JShareInterface.standInShared.size == 1 }
        val shared = JShareInterface.standInShared[0]
        assertEquals(Wechat.Name, shared.platform)
        assertEquals(listOf("控糖讲座", "饮食要点", st.api.url + "web/talk"), listOf(shared.params.title, shared.params.text, shared.params.url))
        assertNotNull(shared.params.imageData)
        // Unlike head.png, none.png gives the Weibo share no image data.
        share("none.png", R.id.shareWeibo)
        Stage.until { JShareInterface.standInShared.size == 2 }
        assertEquals(SinaWeibo.Name, JShareInterface.standInShared[1].platform)
        assertNull(JShareInterface.standInShared[1].params.imageData)
    }

    @Test
    fun location() {
        main()
        // With no last known location, the handler answers empty.
        assertEquals("", st.page("getLocation")())
        val at = Location(Lm.GPS_PROVIDER).apply { latitude = 30.59; longitude = 114.3 }
        shadowOf(st.app.getSystemService(Lm::class.java)).setLastKnownLocation(Lm.GPS_PROVIDER, at)
        // After a GPS fix the answer is JSON with longitude first, then latitude.
        assertEquals(JSONObject(mapOf("longitude" to 114.3, "latitude" to 30.59)).toString(), st.page("getLocation")())
    }

    @Test
    fun openFile() {
        main()
        val pdf = st.api.files["report-1.pdf"]!!
        // The file goes in as Base64 without line breaks and is written to file/temp.pdf in the
        // cache.
        assertEquals("", st.page("openFile", Base64.encodeToString(pdf, Base64.NO_WRAP))())
        assertArrayEquals(pdf, File(st.app.cacheDir, "file/temp.pdf").readBytes())
        opened()
    }

    /** X5's file reader shows its list of apps for the file */
    private fun opened() = Stage.until { ShadowDialog.getLatestDialog()?.javaClass?.name?.startsWith("com.tencent.smtt") == true }
    /**
     * Walks the yingkang folder tree and fails unless exactly one file has that name.
     */
    private fun saved(name: String) = File(Environment.getExternalStorageDirectory(), "yingkang").walk().single { it.name == name }

    @Test
    fun download() {
        main()
        // A fresh download answers 100, a repeat of the same URL answers 101, and a URL with no
        // file name answers 0.
        assertEquals("100", reply("download", st.api.url + "files/report-2.pdf"))
        opened()
        assertArrayEquals(st.api.files["report-2.pdf"], saved("report-2.pdf").readBytes())
        assertEquals("101", reply("download", st.api.url + "files/report-2.pdf"))
        // another report under the same file name is downloaded, not the first one opened
        st.api.files["old/report-2.pdf"] = st.api.files["report-1.pdf"]!!
        assertEquals("100", reply("download", st.api.url + "files/old/report-2.pdf"))
        assertEquals("0", reply("download", st.api.url + "files/"))
    }

    private fun list(cls: Class<out Activity>, patientId: Int): Pair<ActivityController<out Activity>, RecyclerView> {
        // The activity is only created at first, so the data observer is registered before start
        // and resume load the list; changed then marks the first data change.
        val a = Robolectric.buildActivity(cls, Intent().putExtra("patientId", patientId)).create()
        val rv = a.get().findViewById<RecyclerView>(R.id.pageRecyclerView)
        var changed = false
        rv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { changed = true }
        })
        a.start().resume().visible()
        Stage.until { changed }
        return a to rv
    }

    /**
     * Reads the categoryName text of each row currently attached.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.categoryName).text.toString() }

    @Test
    @Config(application = DoctorApplication::class)
    fun reports() {
        main()
        val (a, rv) = list(CheckReportListActivity::class.java, 1)
        Stage.until { rv.childCount == 2 }
        assertEquals(listOf("血常规", "胸部CT"), rows(rv))
        val (c, cases) = list(PatientCaseListActivity::class.java, 1)
        Stage.until { cases.childCount == 1 }
        assertEquals(listOf("2024-05 门诊病历"), rows(cases))
        cases.getChildAt(0).performClick()
        opened()
        assertArrayEquals(st.api.files["case-1.pdf"], saved("case-1.pdf").readBytes())
        val (e, empty) = list(PatientCaseListActivity::class.java, 2)
        // Patient 2 has no cases, so the adapter stays at zero items after the first change.
        assertEquals(0, empty.adapter!!.itemCount)
        // MSG_RELOGIN finishes all three list screens.
        RxBus.getDefault().post(Msg(Msg.MSG_RELOGIN))
        Stage.idle()
        listOf(a, c, e).forEach { assertTrue(it.get().isFinishing); it.destroy() }
    }

    @Test
    fun pay() {
        val m = main()
        val chat = JSONObject().put("chatType", 1).put("to_id", 2).put("to_accid", "doctor_2").put("record_id", "4").put("question_id", "1")
        val order = JSONObject().put("order_id", 11).put("chatData", chat).put("path", "/order/11")
        assertEquals("", st.page("pay", order)())
        // The page's order reaches BillingStandIn unchanged, and nothing starts while it is
        // unpaid.
        assertEquals(order.toString(), BillingStandIn.lastOrder.toString())
        assertNull(shadowOf(m).nextStartedActivity)
        BillingStandIn.paid = true
        // paid is static, so finally resets it even if the assertion fails.
        try {
            assertEquals("success", st.page("pay", order)())
        } finally {
            BillingStandIn.paid = false
        }
        // Once paid, InquiryQuestionActivity starts and the page is sent to the order's path.
        assertEquals(InquiryQuestionActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        assertTrue(st.web.messagesToPage.map { JSONObject(it.substringAfter("(").substringBeforeLast(")")) }
                .any { it.optString("handlerName") == "goToPage" && it.optString("data") == "/order/11" })
    }
}
