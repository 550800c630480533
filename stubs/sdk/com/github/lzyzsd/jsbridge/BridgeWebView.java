// Stand-in for com.github.lzyzsd.jsbridge.BridgeWebView (not served): the JS bridge on the X5 web view.
// Page to native: the page calls window.WebViewJavascriptBridge.send(json) (a JS interface) with
// {"handlerName","data","callbackId"}; the handler runs on the main thread and its reply goes to the
// page as WebViewJavascriptBridge._handleMessageFromNative({"responseId","responseData"}).
// Native to page: callHandler sends {"handlerName","data","callbackId"} the same way; a page message
// {"responseId","responseData"} answers it.
// Test hooks: getPageInterface().send(json) plays the page; getMessagesToPage() lists every JS string
// sent to the page, oldest first.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final List<String> messagesToPage = new ArrayList<>();
    private final PageInterface pageInterface = new PageInterface();
    private long lastCallbackId;

    public BridgeWebView(Context context) {
        super(context);
        addJavascriptInterface(pageInterface, "WebViewJavascriptBridge");
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(pageInterface, "WebViewJavascriptBridge");
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(final String handlerName, final String data, final CallBackFunction responseCallback) {
        onMain(() -> {
            String callbackId = null;
            if (responseCallback != null) {
                callbackId = "JAVA_CB_" + (++lastCallbackId);
                responseCallbacks.put(callbackId, responseCallback);
            }
            toPage(json("handlerName", handlerName, "data", data, "callbackId", callbackId));
        });
    }

    /** The handler names the page can call */
    public java.util.Set<String> getHandlerNames() {
        return handlers.keySet();
    }

    public List<String> getMessagesToPage() {
        return Collections.unmodifiableList(messagesToPage);
    }

    public PageInterface getPageInterface() {
        return pageInterface;
    }

    public class PageInterface {
        @JavascriptInterface
        public void send(final String messageJson) {
            onMain(() -> fromPage(messageJson));
        }
    }

    private void fromPage(String messageJson) {
        JSONObject m;
        try {
            m = new JSONObject(messageJson);
        } catch (JSONException e) {
            Log.w("BridgeWebView", "bad message from page: " + messageJson);
            return;
        }
        String responseId = m.optString("responseId", null);
        if (responseId != null) {
            CallBackFunction f = responseCallbacks.remove(responseId);
            if (f != null) f.onCallBack(text(m, "responseData"));
            return;
        }
        final String callbackId = m.optString("callbackId", null);
        CallBackFunction reply = data -> {
            if (callbackId != null) onMain(() -> toPage(json("responseId", callbackId, "responseData", data)));
        };
        BridgeHandler handler = handlers.get(m.optString("handlerName"));
        if (handler != null) handler.handler(text(m, "data"), reply);
        else Log.w("BridgeWebView", "no handler for " + messageJson);
    }

    private void toPage(JSONObject message) {
        String js = "WebViewJavascriptBridge._handleMessageFromNative(" + message + ")";
        messagesToPage.add(js);
        evaluateJavascript(js, null);
    }

    // a JSON value as the handler sees it: strings as they are, objects as JSON text, absent as null
    private static String text(JSONObject m, String key) {
        return m.isNull(key) ? null : m.opt(key).toString();
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
