/*
 * Hosts the main screen: a bridge-enabled WebView page, a native comment input bar and a circle
 * fragment that is added when first needed. onCreate subscribes to RxBus messages, wires the
 * keyboard listeners and asks for runtime permissions, and it calls initViews whether or not they
 * are granted. initViews sets up the WebView and the JavaScript bridge, then checkNetWork; with a
 * network, initPage fetches patient or doctor info, logs in through the handler and loads the base
 * URL. The first fully loaded page sets isInit, and from then on the back key is handed to the web
 * page.
 */
package com.hospital.common.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout

import com.blankj.rxbus.RxBus
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.gyf.barlibrary.BarHide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.chat.AVBaseActivity
import com.hospital.common.activity.chat.AudioActivity
import com.hospital.common.activity.chat.VideoActivity
import com.hospital.common.activity.circle.DoctorCircleFragment
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.CertManager
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.entry.DoctorInfo
import com.hospital.common.entry.PatientDetail
import com.hospital.common.http.Api
import com.hospital.common.util.KeyBoardHeightUtils
import com.hospital.common.util.KeyBoardUtils
import com.hospital.common.util.NetWorkUtils
import com.hospital.common.util.ToastUtil
import com.hospital.common.webview.MyJavaScriptHandler
import com.hospital.common.webview.OpenFileWebChromeClient
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.vise.log.ViseLog
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    // Set once, by the first onPageFinished that sees progress 100; it stops the loading cleanup
    // from running again and decides where the back key goes.
    private var isInit = false
    // True only between a MSG_ADD_DYNAMIC_COMMENT event and the next keyboard hide.
    private  var isWrite = false
    // Null until tabChange(1) first runs, and null again after destoryCircleFragment, so the next
    // tabChange(1) builds a new fragment.
    private  var doctorCircleFragment: Fragment? = null
    var myJavaScriptHandler: MyJavaScriptHandler? = null
    // Inflated at most once by checkNetWork; it stays until the first finished page load removes
    // it.
    private var noNetWorkView: View? = null
    // Filled in onCreate and used both for the runtime request and for the hasPermissions check in
    // goToPermissionSetting.
    private val permissionList = mutableListOf<String>()
    // Held as a field because onActivityResult and onRequestPermissionsResult forward their
    // results to this same instance.
    private val openFileWebChromeClient = OpenFileWebChromeClient(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Base bar style for portrait; onConfigurationChanged and onResume switch it for
        // landscape.
        ImmersionBar.with(this).fullScreen(false).transparentNavigationBar().keyboardEnable(true).init()
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg?) {
                // A null message throws here. MSG_ADD_DYNAMIC_COMMENT opens the comment input, with an @name hint
                // when obj holds a name.
                when (msg!!.what) {
                    Msg.MSG_ADD_DYNAMIC_COMMENT -> {
                        // isWrite lets the keyboard listener show bottomLayout only when the
                        // keyboard was opened through MSG_ADD_DYNAMIC_COMMENT.
                        isWrite = true
                        inputText.setText("")
                        inputText.hint = if (msg.obj == null) "发表您的评论" else "@${msg.obj as String}："
                        KeyBoardUtils.openKeybord(inputText, this@MainActivity)
                    }

                }

            }
        })
        inputText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // An empty comment only shows a toast; the keyboard stays open and nothing is
                // posted.
                if (inputText.text.isNullOrEmpty()) {
                    ToastUtil.showToast(this, "评论不能为空")
                } else {
                    KeyBoardUtils.closeKeybord(inputText, this)
                    // The comment text goes back out as MSG_ADD_DYNAMIC_COMMENT_FINISH, and the keyboard is closed
                    // first.
                    RxBus.getDefault().post(Msg(Msg.MSG_ADD_DYNAMIC_COMMENT_FINISH, inputText.text.toString()))
                }
            }
            // Returns true for every action id, not only send, so the editor action is always
            // consumed here.
            return@setOnEditorActionListener true

        }
        // The test button and the fragment container start hidden; only tabChange(1) shows the
        // container.
        button.visibility = View.GONE
        container.visibility = View.GONE

        button.setOnClickListener({
            startActivity(Intent(this, TestActivity::class.java))
        })
        // These callbacks toggle bottomLayout, which holds inputText, so the input bar follows the
        // keyboard.
        KeyBoardHeightUtils(this, object : KeyBoardHeightUtils.KeyBoardHeightListener {
            override fun showKeyBoard(keyboardHeight: Int, global: View) {
                if (isWrite) {
                    bottomLayout.visibility = View.VISIBLE
                }
            }

            override fun hideKeyBoard(keyboardHeight: Int, global: View) {
                // Any keyboard hide ends the write mode, so the next keyboard show without
                // MSG_ADD_DYNAMIC_COMMENT keeps bottomLayout hidden.
                isWrite = false
                bottomLayout.visibility = View.GONE


            }

        })
        // STORAGE, MICROPHONE, CAMERA and LOCATION are groups that add several permissions each;
        // READ_PHONE_STATE and CALL_PHONE are added singly.
        permissionList.addAll(Permission.Group.STORAGE)
        permissionList.add(Manifest.permission.READ_PHONE_STATE)
        permissionList.add(Manifest.permission.CALL_PHONE)
        permissionList.addAll(Permission.Group.MICROPHONE)
        permissionList.addAll(Permission.Group.CAMERA)
        permissionList.addAll(Permission.Group.LOCATION)

        AndPermission.with(this)
                .runtime()
                .permission(permissionList.toTypedArray())
                .onGranted { this.initViews() }
                .onDenied { permissions ->
                    ViseLog.d(permissions)
                    // The toast is skipped in one case only. For example, on an SDK above P where
                    // the denied list is exactly [READ_PHONE_STATE], all three checks are false,
                    // so no toast is shown. Any other denial shows it.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || permissions.size != 1 || !permissions.contains(Manifest.permission.READ_PHONE_STATE)) {
                        ToastUtil.showToast(this, "拒绝权限会影响相关功能体验")
                    }
                    // A denial still goes on to initViews, so the page loads with reduced features
                    // rather than stopping.
                    this.initViews()
                }
                .start()

    }

    // Index 1 shows the container, and the fragment is created on the first call. Later calls with
    // 1 pass "all" to setChattingAccount instead. Any other index hides the container and sets
    // MSG_CHATTING_ACCOUNT_NONE.
    fun tabChange(index: Int) {
        if(index == 1){
            container.visibility = View.VISIBLE
            if (doctorCircleFragment == null) {
                doctorCircleFragment = DoctorCircleFragment()
                supportFragmentManager.beginTransaction().add(R.id.container, doctorCircleFragment!!).commit()
            } else {
                NIMClient.getService(MsgService::class.java).setChattingAccount("all", SessionTypeEnum.None)
            }
        }else{
            container.visibility = View.GONE
            NIMClient.getService(MsgService::class.java).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None)
        }
    }

    fun destoryCircleFragment() {
        if (doctorCircleFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the state has been
            // saved; the field is then cleared so tabChange(1) builds a new fragment.
            supportFragmentManager.beginTransaction().remove(doctorCircleFragment!!).commitAllowingStateLoss()
            doctorCircleFragment = null
        }
    }

    // Runs only from onActivityResult with request 888. It keeps showing the dialog until every
    // permission in permissionList is held, then calls initViews.
    private fun goToPermissionSetting() {
        if (!AndPermission.hasPermissions(this, permissionList.toTypedArray())) {
            val dialog = ConfirmDialog()
            val bundle = Bundle()
            bundle.putInt("type", 2)
            dialog.arguments = bundle
            dialog.setListener { result, data ->
                if (result == 1) {
                    // Opens the app's permission settings under request code 888. When the user
                    // returns, onActivityResult calls this method again. Any dialog result other
                    // than 1 finishes the activity.
                    AndPermission.with(this).runtime().setting().start(888)
                } else {
                    finish()
                }
            }.show(supportFragmentManager, "ConfirmDialog")
        } else {
            initViews()
        }
    }

    private fun initViews() {
        val webSettings = bdWebView.settings
        webSettings.allowFileAccess = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.useWideViewPort = true
        webSettings.setSupportMultipleWindows(false)
        webSettings.setAppCacheEnabled(true)
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.setGeolocationEnabled(true)
        // Long.MAX_VALUE leaves the app cache without a practical size limit.
        webSettings.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
        // getDir creates each private directory if it is missing, so the cache, database and
        // geolocation paths always exist before they are set.
        val appCacheDir = this.getDir("appcache", Context.MODE_PRIVATE)
        webSettings.setAppCachePath(appCacheDir.path)
        val databaseDir = this.getDir("databases", Context.MODE_PRIVATE)
        webSettings.databasePath = databaseDir.path
        val geolocationDir = this.getDir("geolocation", Context.MODE_PRIVATE)
        webSettings.setGeolocationDatabasePath(geolocationDir.path)
        webSettings.pluginState = WebSettings.PluginState.ON_DEMAND
        val extension = bdWebView.x5WebViewExtension
        if (extension != null) {
            extension.setHorizontalScrollBarEnabled(false)
            extension.setVerticalScrollBarEnabled(false)
        }
       // The handler is created and its handlers registered before the clients are set and any URL
       // is loaded, so the bridge is ready for the first page.
       myJavaScriptHandler = MyJavaScriptHandler(this, bdWebView)
        myJavaScriptHandler?.registerHandlers()
        bdWebView.webChromeClient = openFileWebChromeClient
        bdWebView.webViewClient = object : BridgeWebViewClient(bdWebView) {
            override fun onPageFinished(webView: WebView?, s: String?) {
                super.onPageFinished(webView, s)
                // Later navigations also call onPageFinished, but isInit limits this cleanup to
                // the first fully loaded page. It swaps in the white navigation bar and removes
                // the loading image and any no-network view.
                if (bdWebView.progress == 100 && !isInit) {
                    ImmersionBar.with(this@MainActivity).fullScreen(false).navigationBarColor("#ffffff").keyboardEnable(true).init()
                    mainLayout.removeView(loadingImage)
                    if (noNetWorkView != null) {
                        mainLayout.removeView(noNetWorkView)
                    }
                    isInit = true
                }
            }
        }
        checkNetWork()
    }

    private fun checkNetWork() {
        if (NetWorkUtils.checkNetwork(this)) {
            initPage()
        } else {
            // A second failed check leaves the existing view in place. Tapping reConnect re-runs
            // the check, and once the network is back, initPage loads the page and onPageFinished
            // removes this view.
            if (noNetWorkView == null) {
                noNetWorkView = LayoutInflater.from(this).inflate(R.layout.layout_no_network, null)
                mainLayout.addView(noNetWorkView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                mainLayout.findViewById<View>(R.id.reConnect).setOnClickListener { checkNetWork() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // 开启音视频通话后切换回登录后的主界面需要判断音视频界面是否还在，如果在的话就显示出来
        if (AVBaseActivity.isAudioActivityShow) {
            startActivity(Intent(this, AudioActivity::class.java))
        }

        // Both flags are checked separately, so both call screens may be started.
        if (AVBaseActivity.isVideoActivityShow) {
            startActivity(Intent(this, VideoActivity::class.java))

        }
    }

    private fun initPage() {
        // loadInfo runs first so yx_account and yx_token are available when the info callbacks
        // read them.
        LoginManager.loadInfo(this)
        if (AppManager.appType == 1) {
            //患者登录 获取患者信息
            Api.getPatientDetail({ patientUser: PatientDetail ->
                val username = LoginManager.yx_account
                val password = LoginManager.yx_token
                //doLogin
                myJavaScriptHandler?.doLogin(patientUser.id, username, password, { })
                bdWebView.loadUrl(AppManager.BASE_URL)
            }) {
                // If the info request fails, the page still loads, but doLogin is never called.
                bdWebView.loadUrl(AppManager.BASE_URL)
            }
        } else {
            //医生登录
            Api.getDoctorInfo({ doctor: DoctorInfo ->
                val username = LoginManager.yx_account
                val password = LoginManager.yx_token
                //doLogin
                myJavaScriptHandler?.doLogin(doctor.id, username, password, { })
                bdWebView.loadUrl(AppManager.BASE_URL)
            }) {
                // As in the patient branch, a failed doctor request loads the page without logging
                // in.
                bdWebView.loadUrl(AppManager.BASE_URL)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 888 comes from the settings screen opened in goToPermissionSetting; every other request
        // code goes to the file-chooser client.
        if (requestCode == 888) {
            goToPermissionSetting()
        } else {
            openFileWebChromeClient.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // All permission results go to the chrome client, whatever their request code.
        openFileWebChromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // 屏幕方向改变
        if (newConfig != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape hides both bars fully; returning to portrait restores the style that
                // initViews' page load applies.
                ImmersionBar.with(this).fullScreen(true).transparentBar().hideBar(BarHide.FLAG_HIDE_BAR).init()
            } else {
                ImmersionBar.with(this).fullScreen(false).navigationBarColor("#ffffff").keyboardEnable(true).init()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the hidden bars when the activity is locked to landscape, because
        // onConfigurationChanged does not run on resume.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            ImmersionBar.with(this).fullScreen(true).transparentBar().hideBar(BarHide.FLAG_HIDE_BAR).init()
        }
        CertManager.onResume()

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        CertManager.onNewIntent(intent)
    }


    override fun onBackPressed() {
        if (isInit) {
            // After the first load, back goes to the page's "back" handler with no data and no
            // callback, and the activity is never finished from here.
            bdWebView.callHandler("back", null, null)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The bridge handler and ImmersionBar are released before super.onDestroy.
        myJavaScriptHandler?.destroy()
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }


}
