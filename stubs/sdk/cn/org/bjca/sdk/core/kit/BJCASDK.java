// Stand-in for BJCA's cn.org.bjca.sdk.core.kit.BJCASDK (CA signing service, not served).
// certDown keeps a certificate for the phone on this device (SharedPreferences "bjca_standin");
// sign and getUserInfo succeed only while one exists. Answers are JSON {"status","message",...},
// status "0" = success, "1" = no certificate; they arrive on the main looper.
package cn.org.bjca.sdk.core.kit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Keeps the given phone at once with no network call and signs nothing, only echoing the ids back,
 * while the real SDK fetches a certificate from the CA service and signs the referenced data with
 * it.
 */
public class BJCASDK {
    private static final BJCASDK INSTANCE = new BJCASDK();

    public static BJCASDK getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bjca_standin", Context.MODE_PRIVATE);
    }

    public boolean existsCert(Context context) {
        return prefs(context).contains("phone");
    }

    // null without a certificate
    public String getOpenId(Context context) {
        String phone = prefs(context).getString("phone", null);
        return phone == null ? null : "openid_" + phone;
    }

    public void getUserInfo(Context context, String clientId, YWXListener listener) {
        if (!existsCert(context)) answer(listener, noCert());
        else answer(listener, json("status", "0", "message", "成功", "phone", prefs(context).getString("phone", null), "openId", getOpenId(context)));
    }

    public void certDown(Activity activity, String clientId, String phone, YWXListener listener) {
        prefs(activity).edit().putString("phone", phone).apply();
        answer(listener, json("status", "0", "message", "证书下载成功", "openId", getOpenId(activity)));
    }

    public void sign(Activity activity, String clientId, List<String> uniqueIds, YWXListener listener) {
        if (!existsCert(activity)) answer(listener, noCert());
        else answer(listener, json("status", "0", "message", "签名成功", "uniqueIds", new JSONArray(uniqueIds)));
    }

    private static JSONObject noCert() {
        return json("status", "1", "message", "证书不存在");
    }

    private static void answer(YWXListener listener, JSONObject json) {
        new Handler(Looper.getMainLooper()).post(() -> listener.callback(json.toString()));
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
}
