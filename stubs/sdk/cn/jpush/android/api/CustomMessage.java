// Stand-in for JPush's cn.jpush.android.api.CustomMessage (not served): a custom (silent) message.
package cn.jpush.android.api;

public class CustomMessage {
    public String message, extra;

    @Override
    public String toString() {
        return "CustomMessage{message=" + message + ", extra=" + extra + "}";
    }
}
