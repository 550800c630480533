/*
 * Runs an identity verification. cert asks the server for a certify id and URL and hands them to
 * the verification SDK. The outcome arrives later, either through onNewIntent or through onResume
 * once the SDK callback has set waitForResult. The three fields are state shared between these
 * calls, so cert must run first. getAuthResult queries the server with the stored id and posts
 * Msg(MSG_AUTH_RESULT, 1) on success or 0 on failure.
 */
package com.hospital.common.common

import android.app.Activity
import android.content.Intent
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.android.verify.sdk.ServiceFactory
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback
import com.blankj.rxbus.RxBus
import com.hospital.common.http.Api
import com.vise.log.ViseLog

object CertManager {

    /**
     * Set only when the SDK reports the checked status, and cleared before each query so one
     * return fetches the result once.
     */
    private var waitForResult = false
    private var certify_id = ""
    private var url = ""

    fun cert(activity: Activity, cert_name: String, cert_no: String) {
        Api.certAuth(cert_name, cert_no) {
            certify_id = it.certify_id
            url = it.url
            val requestInfo = JSONObject()
            requestInfo["url"] = url
            requestInfo["certifyId"] = certify_id
            ServiceFactory.build().startService(activity, requestInfo, ICallback { map ->
                // 认证完成回调
                ViseLog.d(map)
                if ("9001" == map["resultStatus"]) {
                    waitForResult = true
                } else {
                    RxBus.getDefault().post(Msg(Msg.MSG_AUTH_RESULT, 0))
                }
            })
        }
    }

    fun onNewIntent(intent: Intent?) {
        ViseLog.d(intent?.data)
        intent?.data?.apply {
            if ("true" == getQueryParameter("queryResult")) {
                waitForResult = false
                getAuthResult()
            } else {
                RxBus.getDefault().post(Msg(Msg.MSG_AUTH_RESULT, 0))
            }
        }
    }

    fun onResume() {
        if (waitForResult) {
            waitForResult = false
            getAuthResult()
        }
    }

    private fun getAuthResult() {
        Api.getCertAuthResult(certify_id, {
            RxBus.getDefault().post(Msg(Msg.MSG_AUTH_RESULT, 1))
        }, {
            RxBus.getDefault().post(Msg(Msg.MSG_AUTH_RESULT, 0))
        })
    }
}
