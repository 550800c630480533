/*
 * Receives events from the scanning layer but acts only on glucose readings and state changes;
 * every other measurement callback is empty. A glucose reading is uploaded when device entry 1
 * allows it, and each successful upload starts a new scan with this same listener, so readings
 * keep arriving one after another.
 */
package com.hospital.common.webview

import com.blankj.rxbus.RxBus
import com.ft.analysis.obj.BloodfatData
import com.ft.analysis.obj.BodyData
import com.ft.analysis.obj.EcgData
import com.ft.analysis.obj.GluData
import com.ft.analysis.obj.NibpData
import com.ft.analysis.obj.Spo2Data
import com.ft.analysis.obj.TempData
import com.ft.analysis.obj.UrineData
import com.ft.analysis.obj.UserInfo
import com.ft.analysis.scan.BLEController
import com.ft.analysis.scan.ExchangeInterface
import com.hospital.common.common.Msg
import com.hospital.common.http.Api
import com.hospital.common.util.MyDeviceUtils
import com.hospital.common.util.TimeUtils

class ExchangeListener(private val handler: MyJavaScriptHandler) : ExchangeInterface{
    /**
     * No user info is given to the scanning layer.
     */
    override fun getUserInfo(): UserInfo? {
        return null
    }

    override fun onGluChanged(data: GluData) {
        val myDevice = MyDeviceUtils.getDeviceMap(handler.activity)[1]
        // A missing entry or disabled upload drops the reading, with no upload and no rescan.
        if (myDevice != null && myDevice.upload_enable) {
            // The reading's system time in milliseconds is formatted to a string before upload.
            Api.addBloodSugarData(TimeUtils.milliseconds2String(data.systemTime),data.glu,null){
                BLEController(handler.activity, this, 17).startScan()
            }
        }
    }

    override fun onBodyChanged(body: BodyData?) {


    }

    override fun onStateResponed(state: Int) {
        // Only state 4 is passed on, as a scan-success message on RxBus.
        if(state==4){
            RxBus.getDefault().post(Msg(Msg.MSG_SCAN_XTY_DEVICE_SUCCESS))
        }

    }

    override fun onBFChanged(bf: BloodfatData?) {
    }

    override fun onUrineChanged(urine: UrineData?) {
    }

    override fun onSpo2Changed(spo2: Spo2Data?) {
    }

    override fun onEcgChanged(ecg: EcgData?) {
    }

    override fun onTempChanged(temp: TempData?) {
    }

    override fun onNibpChanged(nibp: NibpData?) {
    }

    override fun onEcgWaveChanged(ecgWave: ArrayList<Int>?, state: Int, max: Int, min: Int) {
    }

}
