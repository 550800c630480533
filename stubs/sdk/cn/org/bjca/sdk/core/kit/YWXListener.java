// Stand-in for BJCA's cn.org.bjca.sdk.core.kit.YWXListener (not served): a JSON answer of the CA SDK.
package cn.org.bjca.sdk.core.kit;

public interface YWXListener {
    void callback(String json);
}
