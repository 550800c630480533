// Stand-in for JPush's cn.jpush.android.service.JPushMessageReceiver (not served): a broadcast
// receiver that hands notification intents to its callbacks. A run plays a push by sending the
// receiver an intent with action NOTIFICATION_RECEIVED or NOTIFICATION_OPENED and optional string
// extras "title", "content", "extras".
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationMessage msg = new NotificationMessage();
        msg.notificationTitle = intent.getStringExtra("title");
        msg.notificationContent = intent.getStringExtra("content");
        msg.notificationExtras = intent.getStringExtra("extras");
        if (NOTIFICATION_RECEIVED.equals(intent.getAction())) onNotifyMessageArrived(context, msg);
        else if (NOTIFICATION_OPENED.equals(intent.getAction())) onNotifyMessageOpened(context, msg);
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage msg) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage msg) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage msg) {
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }
}
