package com.hospital.common.jpush

import android.content.Context

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.blankj.rxbus.RxBus
import com.hospital.common.common.Msg
import com.hospital.common.util.AppUtils
import com.hospital.common.util.PackageUtils
import com.vise.log.ViseLog

/**
 * 推送消息接收
 */
class MyJPushReceiver : JPushMessageReceiver() {
    override fun onNotifyMessageOpened(context: Context?, msg: NotificationMessage?) {
        ViseLog.d(msg)
        // && short-circuits, so setTopApp is only tried when the app is in the background.
        // startApp runs when the app is not in the background, or when bringing its task to the
        // front returned false.
        if (!(AppUtils.isAppInBackground(context) && AppUtils.setTopApp(context))) { //如果程序已经在后台 就使默认任务栈（APP）前置
            PackageUtils.startApp(context, context?.packageName)
        }
    }

    override fun onNotifyMessageArrived(context: Context?, msg: NotificationMessage?) {
        ViseLog.d(msg)
        // Each arrived notification posts MSG_UPDATE_H5_UNREAD_COUNT on the default RxBus, whether or not the user
        // opens it, so subscribers keyed on that value refresh as soon as a push lands.
        RxBus.getDefault().post(Msg(Msg.MSG_UPDATE_H5_UNREAD_COUNT))
    }

    override fun onRegister(context: Context?, registerId: String?) {
    }

    override fun onMessage(context: Context?, msg: CustomMessage?) {
        ViseLog.d(msg)
    }

    override fun onTagOperatorResult(context: Context?, message: JPushMessage?) {
        ViseLog.d(message)
    }

    override fun onCheckTagOperatorResult(context: Context?, message: JPushMessage?) {
        ViseLog.d(message)
    }

    override fun onAliasOperatorResult(context: Context?, message: JPushMessage?) {
        ViseLog.d(message)
    }
}
