// Stand-in for com.github.lzyzsd.jsbridge.CallBackFunction (not served): a reply across the JS bridge.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
