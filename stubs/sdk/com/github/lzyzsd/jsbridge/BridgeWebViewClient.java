// Stand-in for com.github.lzyzsd.jsbridge.BridgeWebViewClient (not served): the X5 web view client
// of a BridgeWebView (the bridge itself needs nothing from it: it is a JS interface).
package com.github.lzyzsd.jsbridge;

import com.tencent.smtt.sdk.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
