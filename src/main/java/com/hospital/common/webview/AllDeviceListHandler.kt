/*
 * Answers the page's device-list request with a JSON array holding one fixed MyDevice, built anew
 * on each call whatever data is sent.
 */
package com.hospital.common.webview

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.gson.Gson
import com.hospital.common.entry.MyDevice
import com.vise.log.ViseLog

object AllDeviceListHandler : BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction?) {
        ViseLog.d("allDeviceList")
        val list = ArrayList<MyDevice>()
        val device = MyDevice(1, 1, "血糖仪(5DM-3)", true, "")
        list.add(device)
        function?.onCallBack(Gson().toJson(list))
    }
}
