/*
 * Bridge handler that parses the page's data as a JSON order and passes it to BillingStandIn.pay.
 * A RegisterResultAction holds this handler, the order and the page's callback.
 */
package com.hospital.common.webview

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.hospital.standin.pay.BillingStandIn
import org.json.JSONObject

/**
 * 支付：页面的订单交给支付，支付结果交给 RegisterResultAction
 */
class PayHandler(internal val handler: MyJavaScriptHandler) : BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction?) {
        val obj = JSONObject(data)
        BillingStandIn.pay(obj, RegisterResultAction(this, obj, function))
    }
}
