/*
 * Requests the CALL_PHONE permission, passing the page's data (empty if null) to the granted
 * action and this handler to the denied one.
 */
package com.hospital.common.webview

import android.Manifest
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.yanzhenjie.permission.AndPermission

class CallPhoneHandler(internal val handler: MyJavaScriptHandler) : BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction?) {
        AndPermission.with(handler.activity).runtime().permission(Manifest.permission.CALL_PHONE)
                .onGranted(CallPhoneAction(this, data ?: ""))
                .onDenied(PermissionDeniedAction(this))
                .start()
        // Sent right away, before the permission result arrives.
        function?.onCallBack("")
    }
}
