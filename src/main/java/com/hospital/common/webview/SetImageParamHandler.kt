/*
 * Stores the page's JSON image parameters in shared state for the next pick. Null or empty data
 * clears them, and the page is answered with an empty string.
 */
package com.hospital.common.webview

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import org.json.JSONObject

/**
 * 保存页面的图片参数（JSON，如 {"type":2} 拍照），下一次选图时 OpenFileWebChromeClient 使用
 */
object SetImageParamHandler : BridgeHandler {
    var params: JSONObject? = null

    override fun handler(data: String?, function: CallBackFunction?) {
        params = if (data.isNullOrEmpty()) null else JSONObject(data)
        function?.onCallBack("")
    }
}
