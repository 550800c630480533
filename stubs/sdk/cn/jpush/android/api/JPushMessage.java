// Stand-in for JPush's cn.jpush.android.api.JPushMessage (not served): an alias/tag operation result.
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {
    public int sequence, errorCode;
    public String alias;
    public Set<String> tags;

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", errorCode=" + errorCode + ", alias=" + alias + ", tags=" + tags + "}";
    }
}
