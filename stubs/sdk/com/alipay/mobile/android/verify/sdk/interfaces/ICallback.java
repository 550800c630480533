// Stand-in for Alipay verify's ICallback (not served): the verification answer, e.g. {"resultStatus": "9000"}.
package com.alipay.mobile.android.verify.sdk.interfaces;

import java.util.Map;

public interface ICallback {
    void onResponse(Map<String, String> response);
}
