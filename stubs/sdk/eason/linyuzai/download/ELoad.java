// Stand-in for eason.linyuzai.download.ELoad (not served): builds download tasks that fetch a URL
// into a file over HTTP with OkHttp 3.
package eason.linyuzai.download;

import android.content.Context;

import eason.linyuzai.download.task.DownloadTask;
import okhttp3.OkHttpClient;

public class ELoad {
    private final OkHttpClient client = new OkHttpClient();

    private ELoad() {
    }

    public Request url(String url) {
        return new Request(url);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public ELoad build() {
            return new ELoad();
        }
    }

    public class Request {
        private final String url;
        private String filepath, filename;
        private DownloadTask.DownloadListener listener;

        Request(String url) {
            this.url = url;
        }

        public Request filepath(String filepath) {
            this.filepath = filepath;
            return this;
        }

        public Request filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Request downloadListener(DownloadTask.DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public DownloadTask create() {
            return new DownloadTask(client, url, filepath, filename, listener);
        }
    }
}
