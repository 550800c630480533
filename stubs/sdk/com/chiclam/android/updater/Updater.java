// Stand-in for com.chiclam.android.updater.Updater (not served): enqueues the file through
// android.app.DownloadManager and keeps the download id for UpdaterUtils.getLocalDownloadId.
package com.chiclam.android.updater;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.chiclam.android.util.UpdaterUtils;

public class Updater {
    private static final Updater INSTANCE = new Updater();
    private boolean showLog;

    public static Updater get() {
        return INSTANCE;
    }

    public Updater showLog(boolean showLog) {
        this.showLog = showLog;
        return this;
    }

    public void download(UpdaterConfig config) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(config.fileUrl))
                .setTitle(config.title)
                .setDescription(config.description)
                .setAllowedNetworkTypes(config.allowedNetworkTypes)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (config.canMediaScanner) request.allowScanningByMediaScanner();
        DownloadManager manager = (DownloadManager) config.context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);
        UpdaterUtils.saveLocalDownloadId(config.context, id);
        if (showLog) Log.d("Updater", "download " + id + ": " + config.fileUrl);
    }
}
