package com.hospital.common.webview

import com.blankj.rxbus.RxBus
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.gson.Gson
import com.hospital.common.common.Msg
import com.hospital.common.entry.MyDevice

/**
 * The list is shared across events; each MSG_SCAN_XTY_DEVICE_SUCCESS adds the meter once and resends the whole
 * list.
 */
class DeviceListCallback(private val list: MutableList<MyDevice>, private val callback: CallBackFunction?) : RxBus.Callback<Msg>() {
    override fun onEvent(t: Msg) {
        if (t.what == Msg.MSG_SCAN_XTY_DEVICE_SUCCESS) {
            val device = MyDevice(1, 1, "血糖仪(5DM-3)", true, "")
            if (device !in list) list.add(device)
            callback?.onCallBack(Gson().toJson(list))
        }
    }

}
