/*
 * Reports a registration result to the web page. On success it may open a chat and navigate, then
 * answers "success"; on failure it answers an empty string.
 */
package com.hospital.common.webview

import com.github.lzyzsd.jsbridge.CallBackFunction

import org.json.JSONObject

internal class RegisterResultAction(private val payHandler: PayHandler,private val obj : JSONObject,private val callback: CallBackFunction?) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            if (obj.has("chatData")) {
                val chatData = obj.getJSONObject("chatData")
                payHandler.handler.startChat(chatData,true)
            }

            if(obj.has("path")){
                // Navigation is handed to the page's own goToPage handler, with the path as its
                // argument.
                payHandler.handler.bdWebView.callHandler("goToPage",obj.getString("path"),null)
            }

            callback?.onCallBack("success")
        } else {
            callback?.onCallBack("")
        }
    }

}
