/*
 * Turns app-wide RxBus messages into actions on the page's web view, all reached through the
 * MyJavaScriptHandler passed in. Most kinds call the page-side goToPage handler with a route built
 * from Msg.obj. Others tell the page to refresh its counters, and a relogin message clears local
 * storage before doing anything else.
 */
package com.hospital.common.webview

import com.blankj.rxbus.RxBus
import com.hospital.common.common.AppManager
import com.hospital.common.common.Msg
import com.hospital.common.dialog.MessageDialog
import com.tencent.smtt.sdk.ValueCallback
import com.vise.log.ViseLog

class MessageEventCallback(private val handler: MyJavaScriptHandler) : RxBus.Callback<Msg>() {
    override fun onEvent(t: Msg) {
        // Message kinds not listed here are ignored.
        when (t.what) {
            Msg.MSG_RELOGIN -> {
                // The /login navigation and the dialog run only inside this callback, after
                // localStorage.clear() has been evaluated, so the login page opens with storage
                // already cleared.
                handler.bdWebView.evaluateJavascript("localStorage.clear()", object : ValueCallback<String> {
                    override fun onReceiveValue(value: String?) {
                        ViseLog.d("relogin")
                        handler.bdWebView.callHandler("goToPage", "/login", null)
                        MessageDialog(handler.activity, "该账号已在其他设备登录").show()
                    }


                })
            }
            Msg.MSG_UPDATE_H5_UNREAD_COUNT -> handler.bdWebView.callHandler("updateJiGuang", null, null)
            // For these pages Msg.obj must be an Int, and for MSG_END_CONSULTATION a String, or
            // the cast throws.
            Msg.MSG_PRESCRIPTION_DETAIL -> handler.bdWebView.callHandler("goToPage", "/prescriptionDetails?id=${t.obj as Int}&canGoBack=true", null)
            Msg.MSG_DOCTOR_DETAIL -> handler.bdWebView.callHandler("goToPage", "/doctor-detail?id=${t.obj as Int}&canGoBack=true", null)
            Msg.MSG_PRESCRIBE -> handler.bdWebView.callHandler("goToPage", "/recipe-details?id=${t.obj as Int}", null)
            Msg.MSG_END_CONSULTATION -> handler.bdWebView.callHandler("goToPage", "/fill-feedback?id=${t.obj as String}", null)
            Msg.MSG_EVALUATION -> handler.bdWebView.callHandler("goToPage", "/satisfaction?id=${t.obj as Int}", null)
            // The current time makes each route string differ, for example /medical?time=1000 and
            // later /medical?time=2000.
            Msg.MSG_LIVE_LIST_UPDATE -> handler.bdWebView.callHandler("goToPage", "/medical?time=${System.currentTimeMillis()}", null)
            // Both unread count changes send the sum of the two unread counts as a string, for example 2
            // plus 3 gives "5".
            Msg.MSG_RECENT_CONTACT_UNREAD_COUNT_CHANGE, Msg.MSG_ADD_FRIEND_UNREAD_COUNT_CHANGE -> handler.bdWebView.callHandler("onFriendUnreadCountChange", (AppManager.unReadAddFriendCount+AppManager.unreadContactMsgCount).toString(), null)

        }



    }

}
