// Stand-in for JPush's cn.jpush.android.api.NotificationMessage (not served): a notification.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle, notificationContent, notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{title=" + notificationTitle + ", content=" + notificationContent + ", extras=" + notificationExtras + "}";
    }
}
