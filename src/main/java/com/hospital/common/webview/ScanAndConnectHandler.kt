/*
 * Starts a Bluetooth scan when the page asks to connect a device of type 1. It then waits on RxBus
 * for the scan-success message, saves that device and answers "success".
 */
package com.hospital.common.webview

import com.blankj.rxbus.RxBus
import com.ft.analysis.scan.BLEController
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.gson.Gson
import com.hospital.common.common.Msg
import com.hospital.common.entry.MyDevice
import com.hospital.common.util.MyDeviceUtils
import com.vise.log.ViseLog
import io.reactivex.android.schedulers.AndroidSchedulers

class ScanAndConnectHandler(private val handler: MyJavaScriptHandler) : BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction?) {
        ViseLog.d("scanAndConnectDevice")
        val device = Gson().fromJson(data, MyDevice::class.java)
        // Devices of any other type get no reply.
        if (device.type == 1) {
            BLEController(handler.activity, handler.exchangeInterface, 17).also {
                it.startScan()
            }
            // Uses exchangeInterface as the subscriber key, so the unregister below drops this
            // listener after the first success and later scan messages reach neither it nor other
            // listeners under that key.
            RxBus.getDefault().subscribe(handler.exchangeInterface, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
                override fun onEvent(t: Msg) {
                    if (t.what == Msg.MSG_SCAN_XTY_DEVICE_SUCCESS) {
                        MyDeviceUtils.saveDevice(handler.activity, device)
                        RxBus.getDefault().unregister(handler.exchangeInterface)
                        function?.onCallBack("success")
                    }
                }
            })

        }

    }
}
