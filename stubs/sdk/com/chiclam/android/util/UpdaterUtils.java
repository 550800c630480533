// Stand-in for com.chiclam.android.util.UpdaterUtils (not served): the id of the last download
// that Updater enqueued, kept in SharedPreferences.
package com.chiclam.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdaterUtils {
    private static final String KEY = "downloadId";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    // -1 when none
    public static long getLocalDownloadId(Context context) {
        return prefs(context).getLong(KEY, -1L);
    }

    public static void saveLocalDownloadId(Context context, long id) {
        prefs(context).edit().putLong(KEY, id).apply();
    }
}
