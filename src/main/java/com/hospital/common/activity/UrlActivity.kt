/*
 * Shows a single web page whose address comes from the "url" intent extra. onCreate sets up the
 * status bar, a back icon that finishes the screen, and an RxBus listener that also finishes it on
 * a relogin message. It then configures the BridgeWebView's settings before loading the page.
 * ImmersionBar set up here is released in onDestroy.
 */
package com.hospital.common.activity

import android.os.Bundle
import android.widget.ImageView
import com.blankj.rxbus.RxBus
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.Msg
import com.tencent.smtt.sdk.WebSettings
import io.reactivex.android.schedulers.AndroidSchedulers

class UrlActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_url)
        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }
        // Events are delivered on the main thread so finish runs on the UI thread, and any
        // msg.what other than MSG_RELOGIN is ignored.
        RxBus.getDefault().subscribe(
            this,
            AndroidSchedulers.mainThread(),
            object : RxBus.Callback<Msg>() {
                override fun onEvent(msg: Msg) {
                    when (msg.what) {
                        Msg.MSG_RELOGIN -> {
                            finish()
                        }
                    }
                }
            })

        // Initialised here and destroyed in onDestroy.
        ImmersionBar.with(this)
            .navigationBarColor(R.color.colorWhite)
            .keyboardEnable(true)
            .init()

        val bdWebView = findViewById<BridgeWebView>(R.id.bdWebView)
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
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE)
        // getDir returns an app-private directory, creating it if absent, so cache, database and
        // geolocation data each get their own folder.
        webSettings.setAppCachePath(getDir("appcache", MODE_PRIVATE).path)
        webSettings.databasePath = getDir("databases", MODE_PRIVATE).path
        webSettings.setGeolocationDatabasePath(getDir("geolocation", MODE_PRIVATE).path)
        webSettings.pluginState = WebSettings.PluginState.ON_DEMAND
        // When the extension is null, the scroll bar calls are skipped and the default bars
        // remain.
        findViewById<BridgeWebView>(R.id.bdWebView).x5WebViewExtension?.run {
            setHorizontalScrollBarEnabled(false)
            setVerticalScrollBarEnabled(false)
        }
        // Settings are applied before loading so the first page already uses them.
        findViewById<BridgeWebView>(R.id.bdWebView).loadUrl(intent.getStringExtra("url"))
    }


    override fun onDestroy() {
        // Releases the bar state before the activity's own teardown.
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
