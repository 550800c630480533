package com.hospital.common.webview

import com.blankj.rxbus.RxBus
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.MessageDialog
import com.tencent.smtt.sdk.ValueCallback
import com.vise.log.ViseLog

class MessageEventCallback(private val handler: MyJavaScriptHandler) : RxBus.Callback<Msg>() {
    override fun onEvent(t: Msg) {
        when (t.what) {
            3 -> {
                // Navigation to login and the dialog wait until localStorage.clear() has finished.
                handler.bdWebView.evaluateJavascript("localStorage.clear()", object : ValueCallback<String> {
                    override fun onReceiveValue(value: String?) {
                        ViseLog.d("relogin")
                        handler.bdWebView.callHandler("goToPage", "/login", null)
                        MessageDialog(handler.activity, "该账号已在其他设备登录").show()
                    }


                })
            }
            12 -> handler.bdWebView.callHandler("updateJiGuang", null, null)
            // For codes 9, 25, 8 and 26, Msg.obj must be an Int, and for 15 a String, or the cast
            // throws.
            9 -> handler.bdWebView.callHandler("goToPage", "/prescriptionDetails?id=${t.obj as Int}&canGoBack=true", null)
            25 -> handler.bdWebView.callHandler("goToPage", "/doctor-detail?id=${t.obj as Int}&canGoBack=true", null)
            8 -> handler.bdWebView.callHandler("goToPage", "/recipe-details?id=${t.obj as Int}", null)
            15 -> handler.bdWebView.callHandler("goToPage", "/fill-feedback?id=${t.obj as String}", null)
            26 -> handler.bdWebView.callHandler("goToPage", "/satisfaction?id=${t.obj as Int}", null)
            // The current time makes each URL distinct, even when the page is opened again.
            23 -> handler.bdWebView.callHandler("goToPage", "/medical?time=${System.currentTimeMillis()}", null)
            // Codes 13 and 5 both send the sum of the two unread counts as a string, for example 2
            // plus 3 gives "5".
            13,5 -> handler.bdWebView.callHandler("onFriendUnreadCountChange", (AppManager.unReadAddFriendCount+AppManager.unreadContactMsgCount).toString(), null)

        }



    }

}
