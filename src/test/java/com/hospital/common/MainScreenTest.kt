/*
 * Tests the main screen and its page handlers in both application flavours. Every Stage comes from
 * stage(), so end can finish all of them and reset the RxJava hooks. started grants permissions,
 * runs an optional setup step before start and waits until the web view has a URL. The helpers
 * read the last call sent to the page, open a goPath link in UrlActivity, build login JSON from
 * the stage user, force the progress the web view reports before onPageFinished, simulate a
 * keyboard by shrinking the display, and capture the error handed to an API failure callback.
 */
package com.hospital.common

import android.Manifest.permission.*
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.view.*
import android.view.inputmethod.*
import android.webkit.*
import android.widget.*
import cn.jpush.android.api.JPushInterface
import com.blankj.rxbus.RxBus
import com.chiclam.android.util.UpdaterUtils
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.hospital.common.activity.*
import com.hospital.common.common.*
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.http.*
import com.hospital.common.jpush.MyJPushReceiver
import com.hospital.common.util.SPUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.*
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.yanzhenjie.permission.bridge.BridgeActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Every Stage made by stage() is kept here so end finishes all of them, including the two that
     * denied creates.
     */
    private val stages = mutableListOf<Stage>()
    /**
     * A getter, so each read asks NIMClient for the service again instead of holding one obtained
     * before a stage started.
     */
    private val auth get() = NIMClient.getService(AuthService::class.java)

    @After
    fun end() {
        stages.forEach { it.finish() }
        RxJavaPlugins.reset()
    }

    private fun stage() = Stage().also { stages += it }

    private fun started(before: (Stage) -> Unit = {}): Pair<Stage, MainActivity> {
        val s = stage()
        s.grantAll()
        // before runs after permissions are granted and before start; login uses it to clear the
        // saved login.
        before(s)
        val main = s.start()
        // A non-null loadedUrl shows that the main web view has been given a page.
        Stage.until { s.loadedUrl != null }
        return s to main
    }

    /** "handler data" of the last call to the page */
    private fun Stage.sent() = JSONObject(web.messagesToPage.last().substringAfter("(").substringBeforeLast(")"))
            .let { "${it["handlerName"]} ${it.opt("data")}" }

    /**
     * Sends goPath, then builds UrlActivity from the intent the main screen started; the
     * controller it returns is already set up.
     */
    private fun Stage.goPath(link: String) = page("goPath", link).let {
        Robolectric.buildActivity(UrlActivity::class.java, shadowOf(main!!.get()).nextStartedActivity).setup()
    }

    /**
     * Keeps only id, token, accid and yx_token from the stage's user map, the fields the page's
     * login message carries.
     */
    private fun Stage.login() = JSONObject(user.filterKeys { it in listOf("id", "token", "accid", "yx_token") })

    private fun Stage.pageFinished(progress: Int) {
        val v = web.view as WebView
        val p = ReflectionHelpers.getField<Any>(v, "mProvider")
        // The WebView's provider is replaced by a proxy that answers getProgress with the given
        // value and forwards every other call to the previous provider. onPageFinished then sees
        // that progress: back and noNetwork show that 50 keeps the loading image and 100 removes
        // it.
        ReflectionHelpers.setField(v, "mProvider", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider::class.java)) { _, m, a ->
            if (m.name == "getProgress") progress else m.invoke(p, *(a ?: arrayOf()))
        })
        shadowOf(v).webViewClient.onPageFinished(v, loadedUrl)
    }

    /** A soft keyboard h pixels high */
    private fun keyboard(main: MainActivity, h: Int) {
        // The display becomes the root view's height minus h, so after the global layout dispatch
        // the gap reads as a keyboard h pixels high; h = 0 closes it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(main.window.decorView.rootView.height - h)
        main.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
    }

    /**
     * call receives the failure callback. The helper waits until it is invoked and returns the
     * CustomException's msg; any other throwable fails the cast.
     */
    private fun refused(call: ((Throwable) -> Unit) -> Unit): String {
        var e: Throwable? = null
        call { e = it }
        Stage.until { e != null }
        return (e as CustomException).msg
    }

    /** The latest toast when p is denied */
    private fun deny(p: String): String? {
        val s = stage()
        s.grantAll()
        // Only p is refused, so start asks for it through BridgeActivity, which is built from the
        // intent the main screen started.
        shadowOf(s.app).denyPermissions(p)
        val main = s.start()
        Stage.until { shadowOf(main).peekNextStartedActivity() != null }
        val ask = Robolectric.buildActivity(BridgeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val r = shadowOf(ask).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, answering the single request.
        ask.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(-1))
        Stage.until { s.loadedUrl != null }
        shadowOf(main).clearNextStartedActivities()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun denied() {
        // A refused phone-state permission shows no toast, while a refused camera permission does.
        assertNull(deny(READ_PHONE_STATE))
        assertEquals("拒绝权限会影响相关功能体验", deny(CAMERA))
    }

    @Test
    fun loginPatient() = login()

    @Test
    @Config(application = DoctorApplication::class)
    fun loginDoctor() = login()

    /** No saved login: the API refuses; the page's login serves the next start */
    private fun login() {
        val (s, _) = started { LoginManager.clearInfo(it.app) }
        assertNull(auth.account)
        // With no saved login, the API refuses before any request is made.
        assertEquals("请先登录", refused { Api.getPatientDetail({}, it) })
        // The login handler answers with an empty string and signs NIM in with the user's accid.
        assertEquals("", s.page("login", s.login())())
        assertEquals(s.user["accid"], auth.account)
        // Once logged in, the call gets past the login check and fails on the missing record 99
        // instead.
        assertEquals("记录不存在", refused { Api.getDoctorDetail("99", {}, it) })
        s.main!!.pause().stop().destroy()
        // NIM and the in-memory token are reset, so the next start can sign in only from what the
        // page's login saved.
        NIMClient.standInReset()
        LoginManager.token = ""
        s.start()
        Stage.until { auth.account == s.user["accid"] }
    }

    @Test
    fun noNetwork() {
        val s = stage()
        s.grantAll()
        val cm = s.app.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetworkInfo
        // With no active network, start shows the reConnect view instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null)
        val main = s.start()
        val retry = { main.findViewById<View>(R.id.reConnect) }
        Stage.until { retry() != null }
        val layout = main.findViewById<ViewGroup>(R.id.mainLayout)
        val views = layout.childCount
        retry().performClick()
        // A retry while still offline leaves the layout's child count unchanged.
        assertEquals(views, layout.childCount)
        shadowOf(cm).setActiveNetworkInfo(net)
        retry().performClick()
        Stage.until { s.loadedUrl != null }
        s.pageFinished(100)
        assertNull(retry())
        // Once a load finishes at 100 percent, the retry view is gone and the layout has two
        // children fewer than while offline.
        assertEquals(views - 2, layout.childCount)
    }

    @Test
    fun back() {
        val (s, main) = started()
        s.pageFinished(50)
        assertNotNull(main.findViewById(R.id.loadingImage))
        // While progress is below 100, back finishes the screen; once it reaches 100, back is
        // passed to the page as a back call with no data.
        main.onBackPressed()
        assertTrue(main.isFinishing)
        s.pageFinished(100)
        assertNull(main.findViewById(R.id.loadingImage))
        main.onBackPressed()
        assertEquals("back null", s.sent())
    }

    @Test
    fun orientation() {
        val (s, main) = started()
        val hidden = { main.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 }
        // Hands the controller a copy of the current configuration with only the orientation
        // changed.
        fun turn(o: Int) = s.main!!.configurationChange(Configuration(main.resources.configuration).apply { orientation = o })
        turn(Configuration.ORIENTATION_LANDSCAPE)
        assertTrue(hidden())
        turn(Configuration.ORIENTATION_PORTRAIT)
        assertFalse(hidden())
        main.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // After a landscape request, a pause and resume brings full screen back without any
        // configuration change.
        s.main!!.pause().resume()
        assertTrue(hidden())
    }

    @Test
    fun comment() {
        val (_, main) = started()
        val input = main.findViewById<EditText>(R.id.inputText)
        val bar = main.findViewById<View>(R.id.bottomLayout)
        val imm = shadowOf(main.getSystemService(InputMethodManager::class.java))
        val bus = RxBus.getDefault()
        // A 200-pixel keyboard with no comment started leaves the bottom bar hidden.
        keyboard(main, 200)
        assertEquals(View.GONE, bar.visibility)
        keyboard(main, 0)
        bus.post(Msg(Msg.MSG_ADD_DYNAMIC_COMMENT))
        Stage.idle()
        assertEquals("发表您的评论", input.hint)
        // A name in the message turns the hint into an @ mention and opens the keyboard.
        bus.post(Msg(Msg.MSG_ADD_DYNAMIC_COMMENT, "李四"))
        Stage.idle()
        assertEquals("@李四：", input.hint)
        assertTrue(imm.isSoftInputVisible)
        keyboard(main, 200)
        assertEquals(View.VISIBLE, bar.visibility)
        // Sending empty text only shows a toast; the subscription below is made after it, so no
        // finish message is captured from it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast())
        var sent: Msg? = null
        // Subscribed only around the non-empty send, so sent ends up as the finish message
        // carrying the typed text.
        bus.subscribe(this, object : RxBus.Callback<Msg>() {
            override fun onEvent(t: Msg) {
                sent = t
            }
        })
        input.setText("写得好")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        bus.unregister(this)
        assertEquals(Msg(Msg.MSG_ADD_DYNAMIC_COMMENT_FINISH, "写得好"), sent)
        // A successful send hides the keyboard, and closing it then hides the bar again.
        assertFalse(imm.isSoftInputVisible)
        keyboard(main, 0)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun logout() {
        val (s, main) = started()
        // tabChange 1 puts a fragment in the container, so logout can be seen removing it.
        s.page("tabChange", "1")
        assertNotNull(main.supportFragmentManager.findFragmentById(R.id.container))
        // logout answers empty and clears the container, the saved token, the push alias and tags,
        // the NIM observers and account, and the current activity.
        assertEquals("", s.page("logout")())
        assertNull(main.supportFragmentManager.findFragmentById(R.id.container))
        assertEquals("", SPUtils.getString(s.app, "token"))
        assertNull(JPushInterface.standInAlias())
        assertTrue(JPushInterface.standInTags().isEmpty())
        assertTrue(NIMClient.getService(AuthServiceObserver::class.java).online.isEmpty())
        assertTrue(NIMClient.getService(MsgServiceObserve::class.java).receive.isEmpty())
        assertNull(auth.account)
        assertNull(AppManager.activity)
    }

    /** Doctor app, the circle added, kicked out while UrlActivity covers the stopped main screen */
    @Test
    @Config(application = DoctorApplication::class)
    fun kickOut() {
        val (s, _) = started()
        s.page("tabChange", "1")
        val url = s.goPath(s.api.url + "web/news")
        s.main!!.pause().stop()
        // The kick-out arrives while the main screen is stopped and UrlActivity is on top.
        auth.standInKickOut()
        Stage.idle()
        assertEquals("", LoginManager.token)
        assertNull(JPushInterface.standInAlias())
        assertNull(AppManager.activity)
        assertTrue(url.get().isFinishing)
        val v = shadowOf(s.web.view as WebView)
        // The page's localStorage is cleared first, through evaluated JavaScript.
        assertEquals("localStorage.clear()", v.lastEvaluatedJavascript)
        // The page is sent to /login only after the clear's callback returns.
        v.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertEquals("goToPage /login", s.sent())
        assertEquals("该账号已在其他设备登录", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.content).text)
        url.destroy()
    }

    @Test
    fun updatePatient() = update("patient", R.string.app_patient_name)

    @Test
    @Config(application = DoctorApplication::class)
    fun updateDoctor() = update("doctor", R.string.app_doctor_name)

    /** Only a version newer than the installed 1.0.0 asks; OK downloads the apk */
    private fun update(app: String, title: Int) {
        // IO work runs on the calling thread, so the download request exists as soon as OK is
        // clicked; end resets this hook.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val (s, main) = started()
        // This flavour's versions record, matched by appType. check rewrites its version and sends
        // login again, which shows the dialog only when an update is offered.
        val v = s.api.first("versions") { it["class"] == AppManager.appType }
        fun check(version: String): ConfirmDialog? {
            v["version"] = version
            s.page("login", s.login())
            return main.supportFragmentManager.findFragmentByTag("ConfirmDialog") as ConfirmDialog?
        }
        assertNull(check("1.0.0"))
        // 1.0.0 equals the installed version and 0.9.9 is older, so neither opens the dialog;
        // 1.0.10 does.
        assertNull(check("0.9.9"))
        check("1.0.10")!!.view!!.findViewById<View>(R.id.ok).performClick()
        val dm = shadowOf(s.app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(UpdaterUtils.getLocalDownloadId(s.app)))
        // The apk is named after the flavour with 1.0.0, not the 1.0.10 written into the record.
        assertEquals(s.api.url + "files/$app-1.0.0.apk", request.uri.toString())
        assertEquals(main.getString(title), request.title)
    }

    @Test
    fun events() {
        val (s, _) = started()
        // 2 + 3 unread gives the 5 that both count-change messages report; the loop is followed by
        // resetting both counts to 0.
        AppManager.unReadAddFriendCount = 2
        AppManager.unreadContactMsgCount = 3
        val page = "goToPage /"
        for ((msg, call) in listOf(Msg(Msg.MSG_ADD_FRIEND_UNREAD_COUNT_CHANGE) to "onFriendUnreadCountChange 5", Msg(Msg.MSG_RECENT_CONTACT_UNREAD_COUNT_CHANGE) to "onFriendUnreadCountChange 5",
                Msg(Msg.MSG_PRESCRIPTION_DETAIL, 7) to page + "prescriptionDetails?id=7&canGoBack=true", Msg(Msg.MSG_DOCTOR_DETAIL, 7) to page + "doctor-detail?id=7&canGoBack=true",
                Msg(Msg.MSG_PRESCRIBE, 7) to page + "recipe-details?id=7", Msg(Msg.MSG_END_CONSULTATION, "a7") to page + "fill-feedback?id=a7",
                Msg(Msg.MSG_EVALUATION, 7) to page + "satisfaction?id=7", Msg(Msg.MSG_LIVE_LIST_UPDATE) to page + "medical?time=")) {
            RxBus.getDefault().post(msg)
            Stage.idle()
            // The last page call must start with the expected text; matching on the prefix leaves
            // room for the time value after medical?time=.
            assertTrue(call, s.sent().startsWith(call))
        }
        AppManager.unReadAddFriendCount = 0
        AppManager.unreadContactMsgCount = 0
    }

    @Test
    fun push() {
        val (s, _) = started()
        val push = MyJPushReceiver()
        // A notification arriving forwards updateJiGuang to the page with no data.
        push.onNotifyMessageArrived(s.app, null)
        Stage.idle()
        assertEquals("updateJiGuang null", s.sent())
        push.onNotifyMessageOpened(s.app, null)
        assertEquals(MainActivity::class.java.name, shadowOf(s.app).nextStartedActivity.component!!.className)
        val am = shadowOf(s.app.getSystemService(ActivityManager::class.java))
        // 400 is IMPORTANCE_BACKGROUND, and MainActivity is set as the top task. The earlier open
        // with no such task started MainActivity, while this one starts nothing.
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(s.app.packageName, 1, null).apply { importance = 400 }))
        am.setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(s.app, MainActivity::class.java) }))
        push.onNotifyMessageOpened(s.app, null)
        assertNull(shadowOf(s.app).nextStartedActivity)
    }

    @Test
    fun tools() {
        val (s, main) = started()
        File(s.app.cacheDir, "a").writeBytes(ByteArray(9))
        // clearCache empties cacheDir and answers with the size left, 0KB.
        assertEquals("0KB", s.page("clearCache")())
        assertEquals(0, s.app.cacheDir.list()!!.size)
        File(s.app.cacheDir, "b").writeBytes(ByteArray(2560))
        // 2560 bytes / 1024 = 2.5, so sizes are given in KB with one decimal place.
        assertEquals("2.5KB", s.page("getCacheSize")())
        assertEquals("24", s.page("getStatusBarHeight")())
        val dark = { main.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0 }
        // Style 1 sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and 0 clears it.
        s.page("setStatusBarStyle", "1")
        assertTrue(dark())
        s.page("setStatusBarStyle", "0")
        assertFalse(dark())
        // An empty link starts no activity.
        s.page("goPath", "")
        assertNull(shadowOf(main).nextStartedActivity)
        val link = s.api.url + "web/news"
        val url = s.goPath(link)
        assertEquals(link, shadowOf(url.get().findViewById<BridgeWebView>(R.id.bdWebView).view as WebView).lastLoadedUrl)
        url.get().findViewById<View>(R.id.toolbarBack).performClick()
        assertTrue(url.get().isFinishing)
        url.destroy()
        // The finish handler finishes the main screen itself.
        s.page("finish")
        assertTrue(main.isFinishing)
    }
}
