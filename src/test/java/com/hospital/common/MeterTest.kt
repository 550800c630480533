/*
 * Drives the glucose-meter, prescription-image, certificate-signing and environment-screen
 * features through page handler calls on a freshly started Stage. started creates the stage,
 * grants permissions, starts it and waits for a current activity, and reply sends a handler call
 * and waits for its answer. tearDown turns BLEController's meter off, drops this test's RxBus
 * subscriptions and finishes the stage, so none of that carries into the next test. The results
 * are checked in the stage's api records, the saved device lists and the drawn views.
 */
package com.hospital.common

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.ft.analysis.scan.BLEController
import com.hospital.common.activity.TestActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.util.SPUtils
import com.hospital.common.util.ScreenUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Glucose meters, prescription images, CA signing and the environment screen, run from the page / screen */
@RunWith(RobolectricTestRunner::class)
class MeterTest {
    /**
     * Assigned in started; savedDevices replaces it on the second start.
     */
    private lateinit var stage: Stage

    @After
    fun tearDown() {
        BLEController.standInMeterOn(false)
        RxBus.getDefault().unregister(this)
        stage.finish()
    }

    /**
     * stage is assigned before start, so tearDown can still finish it if start fails.
     */
    private fun started() = Stage().also { stage = it; it.grantAll(); it.start(); Stage.until { AppManager.activity != null } }

    /**
     * Waits until the reply function returns non-null, then returns that answer.
     */
    private fun reply(handler: String, data: Any? = null) = stage.page(handler, data).let { r -> Stage.until { r() != null }; r()!! }

    /**
     * Only id and upload_enable vary; type, name and mac are the same for every device built here.
     */
    private fun meter(id: Int, upload: Boolean) = JSONObject().put("id", id).put("type", 1).put("name", "血糖仪(5DM-3)")
            .put("upload_enable", upload).put("mac", "AA:01")

    @Test
    fun savedDevices() {
        started()
        assertEquals("血糖仪(5DM-3)", JSONArray(reply("allDeviceList")).getJSONObject(0)["name"])
        // Connecting saves device 1. Updating id 2, which was never saved, answers empty, while
        // updating id 1 answers success.
        assertEquals("success", reply("connectDevice", meter(1, false)))
        assertEquals("", reply("updateDevice", meter(2, true)))
        assertEquals("success", reply("updateDevice", meter(1, true)))
        // kept across starts
        stage.main!!.pause().stop().destroy()
        started()
        val saved = JSONArray(reply("deviceList"))
        assertEquals(1, saved.length())
        // After the restart one device remains, carrying the upload_enable that the update set.
        assertEquals(true, saved.getJSONObject(0)["upload_enable"])
        assertEquals("success", reply("deleteDevice", meter(1, true)))
        assertEquals("[]", reply("deviceList"))
    }

    @Test
    fun scanAndUpload() {
        started()
        val found = stage.page("scanDevice", "1")
        BLEController.standInMeterOn(true)
        // The scan answers only after the meter is switched on.
        Stage.until { found() != null }
        assertEquals(1, JSONArray(found()).length())
        // a second scan: the meter reports its connection again, the first scan's list keeps it once
        val sent = stage.web.messagesToPage.size
        stage.page("scanDevice", "1")
        Stage.until { stage.web.messagesToPage.size >= sent + 2 }
        // Splitting on 5DM-3 gives 2 parts when the name appears exactly once, so each of the new
        // messages names the meter only once.
        assertTrue(stage.web.messagesToPage.drop(sent).all { it.split("5DM-3").size == 2 })
        assertEquals("", reply("scanDevice", "100"))
        // a reading from a device saved without upload_enable stays on the phone
        assertEquals("success", reply("scanAndConnectDevice", meter(1, false)))
        // The reading of 5.0 arrives while upload_enable is false. The 6.5 reading comes after the
        // update, so only 6.5 should reach blood_sugar.
        BLEController.standInReading(5.0f)
        Stage.idle()
        reply("updateDevice", meter(1, true))
        BLEController.standInReading(6.5f)
        // after the upload a new scan connects the meter again
        var connects = 0
        RxBus.getDefault().subscribe(this, object : RxBus.Callback<Msg>() {
            override fun onEvent(t: Msg) { if (t.what == Msg.MSG_SCAN_XTY_DEVICE_SUCCESS) connects++ }
        })
        // The subscription is made after the 6.5 reading, so connects reaches 1 on the reconnect
        // that follows the upload, and blood_sugar is read only after that.
        Stage.until { connects == 1 }
        assertEquals(listOf(6.5), stage.api.list("blood_sugar").map { it["blood_sugar"] })
        // stopped before the meter answers: no reply, nothing saved
        BLEController.standInMeterOn(false)
        reply("deleteDevice", meter(1, true))
        val stopped = stage.page("scanAndConnectDevice", meter(1, true))
        assertEquals("", reply("stopScanAndConnectDevice"))
        BLEController.standInMeterOn(true)
        Stage.idle()
        assertNull(stopped())
        // The device was deleted before the stopped connect, and that connect saved nothing, so
        // the list is empty.
        assertEquals("[]", reply("deviceList"))
    }

    @Test
    @Config(application = DoctorApplication::class)
    fun prescriptionImage() {
        started()
        // the screen's inflater keeps the views it makes, so the test can read the one drawn but never shown
        val seen = HashMap<Int, View>()
        val inflater = LayoutInflater.from(stage.main!!.get())
        // mFactory2 is LayoutInflater's private Factory2. The wrapper delegates every call to the
        // existing factory and records each view it creates by id; a later view with the same id
        // replaces an earlier one.
        val factory = LayoutInflater::class.java.getDeclaredField("mFactory2").apply { isAccessible = true }
        val appCompat = factory.get(inflater) as LayoutInflater.Factory2
        factory.set(inflater, object : LayoutInflater.Factory2 by appCompat {
            override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? =
                    appCompat.onCreateView(parent, name, context, attrs)?.also { seen[it.id] = it }
        })
        assertEquals("success", reply("createPrescriptionImage", "1"))
        val url = stage.api.find("prescriptions", 1)["elec_img"] as String
        // 9 is the upload type under which the handler stored the image.
        assertEquals(9, stage.api.list("uploads")[0]["type"])
        val jpeg = stage.api.files[url.substringAfter("files/")]!!
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val info = seen[R.id.patientInfo1] as TextView
        assertTrue(info.text.contains("性别：男  年龄：45"))
        val v = info.rootView
        // The drawn view is 480 dp wide, converted to pixels for the stage's density.
        assertEquals(ScreenUtils.dip2px(stage.app, 480f), v.width)
        // header, two medicines, total
        assertEquals(4, v.findViewById<RecyclerView>(R.id.recyclerView).childCount)
    }

    @Test
    @Config(application = DoctorApplication::class)
    fun signAndVerify() {
        started()
        // Signing before any certificate exists is refused. verifyCert then downloads the
        // certificate once, and a second call finds it already there.
        assertEquals("证书不存在", JSONObject(reply("signPrescription", JSONObject().put("uniqueId", "p1")))["message"])
        assertEquals("证书下载成功", JSONObject(reply("verifyCert", JSONObject().put("phone", "13800000000")))["message"])
        assertEquals("证书已存在", JSONObject(reply("verifyCert", JSONObject().put("phone", "13800000000")))["message"])
        // Signing unique_ids p1 and p2 answers status "0" and returns the same ids as uniqueIds.
        val signed = JSONObject(reply("signPrescription", JSONObject().put("unique_ids", JSONArray(listOf("p1", "p2")))))
        assertEquals("0", signed["status"])
        assertEquals("[\"p1\",\"p2\"]", signed["uniqueIds"].toString())
    }

    @Test
    @Config(application = DoctorApplication::class)
    fun environmentScreen() {
        started()
        // Prescription 1 is copied as id 31, so the screen's image button has a record to write
        // elec_img into.
        stage.api.list("prescriptions").add(LinkedHashMap(stage.api.find("prescriptions", 1)).apply { put("id", 31) })
        val screen = Robolectric.buildActivity(TestActivity::class.java).setup()
        val a = screen.get()
        val versions = a.findViewById<RadioGroup>(R.id.rgVersion)
        // One radio button per BASE_URL_LIST entry, plus one with id 99, which starts checked.
        assertEquals(AppManager.BASE_URL_LIST.size + 1, versions.childCount)
        assertEquals(99, versions.checkedRadioButtonId)
        // Choosing 0 saves VersionType 0 and hides the web address layout.
        versions.check(0)
        assertEquals(0, SPUtils.getInt(a, "VersionType", -1))
        assertEquals(View.GONE, a.findViewById<View>(R.id.webLayout).visibility)
        versions.check(99)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.interfaceLayout).visibility)
        // The spaces around the address are trimmed on save, because the next start loads it
        // without them.
        a.findViewById<EditText>(R.id.webUrl).setText(" ${stage.api.url}web2/ ")
        a.findViewById<View>(R.id.saveUrl).performClick()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.tempTestButton).performClick()
        // The result of the temp test button shows up only in the ViseLog log.
        Stage.until { ShadowLog.getLogsForTag("ViseLog").any { it.msg.contains("证书不存在") } }
        a.findViewById<View>(R.id.xunfeiTest).performClick()
        // The test button sends a NIM message whose JSON content has type 2001.
        assertEquals(2001, JSONObject(NIMClient.getService(MsgService::class.java).sent.last().content)["type"])
        a.findViewById<View>(R.id.testPrescriptionImage).performClick()
        Stage.until { stage.api.find("prescriptions", 31)["elec_img"] != null }
        screen.pause().stop().destroy()
        // the next start loads the saved web address
        stage.main!!.pause().stop().destroy()
        stage.start()
        Stage.until { stage.loadedUrl != null }
        assertEquals(stage.api.url + "web2/", stage.loadedUrl)
    }
}
