/*
 * Waits on RxBus for an auth-result message and answers the JavaScript callback with "1" when its
 * obj is 1, otherwise "0"; other messages are ignored.
 */
package com.hospital.common.webview

import com.blankj.rxbus.RxBus
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.hospital.common.common.Msg

internal class MessageCallback(private val callback: CallBackFunction?) : RxBus.Callback<Msg>() {
    override fun onEvent(t: Msg) {
        if (t.what == Msg.MSG_AUTH_RESULT) {
            if (t.obj as Int == 1) {
                callback?.onCallBack("1")
            } else {
                callback?.onCallBack("0")
            }
            RxBus.getDefault().unregister(callback)
        }
    }

}
