// Stand-in for com.vise.log.ViseLog (not served): logging handed on to android.util.Log.
package com.vise.log;

import android.util.Log;

public final class ViseLog {
    private static final String TAG = "ViseLog";

    public static void d(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
