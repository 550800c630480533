/*
 * Handles a login request from the web page via the JS bridge: it parses the JSON, logs it without
 * the token, starts the host login and replies at once.
 */
package com.hospital.common.webview

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.vise.log.ViseLog
import org.json.JSONObject

internal class LoginBridgeHandler(internal val handler: MyJavaScriptHandler) : BridgeHandler {
   override fun handler(data: String, function: CallBackFunction?) {
      val json = JSONObject(data)
      // Log the request without the login token
      ViseLog.d(JSONObject(json.toString()).apply { remove("yx_token") }.toString())
      val account = json.getString("accid")
      val token = json.getString("yx_token")
      handler.doLogin(json.getInt("id"), account, token, LoginCallback(this, json, account, token))
      // The empty reply goes out before login finishes.
      function?.onCallBack("")
   }
}
