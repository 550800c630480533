package com.hospital.common.webview

import com.github.lzyzsd.jsbridge.CallBackFunction

/**
 * Passes the string through unchanged; with a null callback the call is dropped.
 */
class CallbackStringRelay(private val callback: CallBackFunction?) : ((String) -> Unit) {
    override fun invoke(it: String) {
        callback?.onCallBack(it)
    }

}
