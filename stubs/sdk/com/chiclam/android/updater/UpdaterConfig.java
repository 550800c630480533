// Stand-in for com.chiclam.android.updater.UpdaterConfig (not served): what Updater downloads.
package com.chiclam.android.updater;

import android.content.Context;

public class UpdaterConfig {
    final Context context;
    String title, description, fileUrl;
    boolean canMediaScanner;
    int allowedNetworkTypes = ~0;

    private UpdaterConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public static class Builder {
        private final UpdaterConfig config;

        public Builder(Context context) {
            config = new UpdaterConfig(context);
        }

        public Builder setTitle(String title) {
            config.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            config.description = description;
            return this;
        }

        public Builder setFileUrl(String fileUrl) {
            config.fileUrl = fileUrl;
            return this;
        }

        public Builder setCanMediaScanner(boolean canMediaScanner) {
            config.canMediaScanner = canMediaScanner;
            return this;
        }

        // DownloadManager.Request.NETWORK_* bits
        public Builder setAllowedNetworkTypes(int allowedNetworkTypes) {
            config.allowedNetworkTypes = allowedNetworkTypes;
            return this;
        }

        public UpdaterConfig build() {
            return config;
        }
    }
}
