// Stand-in for eason.linyuzai.download.task.DownloadTask (not served): one HTTP download (OkHttp 3,
// on OkHttp's own threads) into filepath/filename; the folder is made, the file appears only when
// complete. The listener is called on the download thread; a failed download is only logged.
package eason.linyuzai.download.task;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask {
    private final OkHttpClient client;
    private final String url;
    private final File file;
    private DownloadListener listener;
    private Call call;

    public DownloadTask(OkHttpClient client, String url, String filepath, String filename, DownloadListener listener) {
        this.client = client;
        this.url = url;
        this.file = new File(filepath, filename);
        this.listener = listener;
    }

    public void start() {
        call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ELoad", "download failed: " + url, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    save(response);
                } catch (IOException e) {
                    Log.e("ELoad", "download failed: " + url, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void save(Response response) throws IOException {
        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
        ResponseBody body = response.body();
        DownloadListener l = listener;
        if (l != null) l.onDownloadContentLengthRead(this, body.contentLength());
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        long read = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                read += n;
                if ((l = listener) != null) l.onDownloadBytesRead(this, read);
            }
        }
        if (!part.renameTo(file)) throw new IOException("cannot write " + file);
        if ((l = listener) != null) l.onDownloadComplete(this);
    }

    // drops the listener and stops the download if it still runs
    public void recycle() {
        listener = null;
        if (call != null) call.cancel();
    }

    public interface DownloadListener {
        void onDownloadContentLengthRead(DownloadTask task, long contentLength);

        // bytesLength: all bytes read so far
        void onDownloadBytesRead(DownloadTask task, long bytesLength);

        void onDownloadComplete(DownloadTask task);
    }
}
