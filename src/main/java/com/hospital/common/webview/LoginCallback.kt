/*
 * Runs after IM login succeeds: it stores the login JSON through LoginManager with the bridge
 * handler's activity and logs the account.
 */
package com.hospital.common.webview

import com.hospital.common.common.LoginManager
import com.vise.log.ViseLog
import org.json.JSONObject

/**
 * 云信登录成功后保存账号，下次启动用它登录
 */
internal class LoginCallback(private val loginBridgeHandler: LoginBridgeHandler, private val json: JSONObject,
                             private val account: String, private val token: String) : () -> Unit {
    override fun invoke() {
        LoginManager.saveInfo(loginBridgeHandler.handler.activity, json)
        ViseLog.d("登录成功:$account")
    }
}
