/*
 * Forwards an Int to a bridge callback as its decimal string; a null callback does nothing.
 */
package com.hospital.common.webview

import com.github.lzyzsd.jsbridge.CallBackFunction

class CallbackIntForwarder(private val callback: CallBackFunction?) : ((Int) -> Unit) {
    override fun invoke(it: Int) {
        callback?.onCallBack(it.toString())
    }

}
