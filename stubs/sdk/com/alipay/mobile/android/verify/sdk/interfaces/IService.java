// Stand-in for Alipay verify's IService (not served): starts a face verification.
package com.alipay.mobile.android.verify.sdk.interfaces;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

public interface IService {
    void startService(Activity activity, JSONObject requestInfo, ICallback callback);
}
