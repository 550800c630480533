/*
 * Wraps BJCASDK for signing prescriptions and for checking or downloading the signing certificate.
 * Every SDK reply string goes straight back to the caller's callback. The only reply built locally
 * is a status "0" JSON for a certificate that is already present.
 */
package com.hospital.common.activity.ca

import android.app.Activity
import cn.org.bjca.sdk.core.kit.BJCASDK
import cn.org.bjca.sdk.core.kit.YWXListener
import org.json.JSONObject

/**
 * 医网信(BJCA) CA：处方签名和证书检查，把 SDK 回调的 JSON 原样回给页面
 */
object CAManager {
    private const val CLIENT_ID = "YOUR_BJCA_CLIENT_ID"

    /** json: unique_ids（数组）或 uniqueId：待签名数据的 id */
    fun signPrescription(activity: Activity, json: JSONObject, callback: (String) -> Unit) {
        val array = json.optJSONArray("unique_ids")
        // The unique_ids array wins when present; e.g. {"unique_ids":["a","b"]} signs [a, b],
        // while {"uniqueId":"a"} signs the one-element list [a].
        val ids = if (array != null) List(array.length()) { array.getString(it) } else listOf(json.optString("uniqueId"))
        BJCASDK.getInstance().sign(activity, CLIENT_ID, ids, YWXListener { callback(it) })
    }

    /** 本地有证书时直接回复成功；没有时用 json 的 phone 下载证书 */
    fun verifyCert(activity: Activity, json: JSONObject, callback: (String) -> Unit) {
        if (BJCASDK.getInstance().existsCert(activity)) {
            callback(JSONObject().put("status", "0").put("message", "证书已存在").toString())
        } else {
            // With no certificate on the device, one is downloaded for the phone taken from json,
            // and the SDK's reply string is passed on unchanged.
            BJCASDK.getInstance().certDown(activity, CLIENT_ID, json.optString("phone"), YWXListener { callback(it) })
        }
    }
}
