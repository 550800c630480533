// Stand-in for Alipay's face verification SDK, com.alipay.mobile.android.verify.sdk.ServiceFactory
// (not served). startService only keeps the request; a test answers it.
// Test hooks: standInRequest() = the last request info (keys "url", "certifyId"), null when none;
// standInAnswer(status) sends {"resultStatus": status} to the last request's callback on the main looper.
package com.alipay.mobile.android.verify.sdk;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;
import com.alipay.mobile.android.verify.sdk.interfaces.IService;

import java.util.Collections;

public class ServiceFactory {
    private static JSONObject request;
    private static ICallback callback;

    public static IService build() {
        return (activity, requestInfo, cb) -> {
            synchronized (ServiceFactory.class) {
                request = requestInfo;
                callback = cb;
            }
        };
    }

    public static synchronized JSONObject standInRequest() {
        return request;
    }

    public static synchronized void standInAnswer(String status) {
        ICallback cb = callback;
        new Handler(Looper.getMainLooper()).post(() -> cb.onResponse(Collections.singletonMap("resultStatus", status)));
    }
}
