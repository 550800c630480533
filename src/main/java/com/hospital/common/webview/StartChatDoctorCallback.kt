/*
 * Called with the fetched DoctorDetail. It logs the user id and asks the handler's startChat to
 * begin a call of chatType with chatData, showing a toast when startChat returns false.
 */
package com.hospital.common.webview

import com.hospital.common.entry.DoctorDetail
import com.hospital.common.util.ToastUtil
import com.vise.log.ViseLog
import org.json.JSONObject

/**
 * 取到医生详情后发起语音或视频通话；没有该类型的记录时提示
 */
internal class StartChatDoctorCallback(private val handler: MyJavaScriptHandler, private val chatType: Int,
                                       private val chatData: JSONObject, private val userId: String) : (DoctorDetail) -> Unit {
    override fun invoke(doctor: DoctorDetail) {
        ViseLog.d("医生:$userId")
        if (!handler.startChat(doctor, chatType, chatData)) {
            ToastUtil.showToast(handler.activity, "未购买该服务")
        }
    }
}
