/*
 * Opens documents in the QbSdk file reader. The source is either a Base64 string written to a
 * temp.pdf in the app cache, or a URL downloaded through ELoad into a folder under external
 * storage. init must run before downloadAndOpen, because eload is lateinit and reading it earlier
 * throws. The caller's callback receives a code for each outcome, and a downloaded file is
 * announced to the media scanner.
 */
package com.hospital.common.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.ValueCallback
import com.vise.log.ViseLog
import eason.linyuzai.download.ELoad
import eason.linyuzai.download.task.DownloadTask
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object DownloadManager {

    private val path = "${Environment.getExternalStorageDirectory().absolutePath}/yingkang"
    private lateinit var eload: ELoad

    fun init(context: Context) {
        eload = ELoad.Builder(context)
                .build()
    }

    fun openBase64File(activity: Activity, data: String) {
        val dirPath = AppManager.appCacheDir + "/file"
        File(dirPath).mkdirs()
        // Every call reuses the same temp.pdf, and FileOutputStream truncates it, so a new
        // document replaces the previous one.
        val file = File(dirPath, "temp.pdf")
        if (!file.exists()) {
            file.createNewFile()
        }
        var bos: BufferedOutputStream? = null
        try {
            bos = BufferedOutputStream(FileOutputStream(file))
            val bt = Base64.decode(data, Base64.DEFAULT)
            bos.write(bt)
            bos.flush()
        } catch (e: Exception) {
            ViseLog.d(e.message)
            return
        } finally {
            bos?.close()
        }
        // The reader opens the file only after decoding and writing succeeded.
        QbSdk.openFileReader(activity, file.absolutePath, null, ValueCallback<String> {  })
    }

    fun downloadAndOpen(activity: Activity, url: String, callback: (Int) -> Unit) {
        // The name is the text after the last '/': a/b/report.pdf gives report.pdf, while a URL
        // ending in '/' gives an empty name and callback(0).
        val filename = url.split("/").last()
        if (filename.isEmpty()) {
            callback(0)
            return
        }
        // Each URL has its own folder, so two URLs that end in the same name keep two files.
        val dir = "$path/${UUID.nameUUIDFromBytes(url.toByteArray())}"
        val file = File("$dir/$filename")
        // An existing file is opened without downloading.
        if (file.exists()) {
            callback(101)
            QbSdk.openFileReader(activity, file.absolutePath, null, ValueCallback<String> {  })
            return
        }
        eload.url(url)
                .filepath(dir)
                .filename(filename)
                .downloadListener(object : DownloadTask.DownloadListener {

                    override fun onDownloadContentLengthRead(task: DownloadTask?, contentLength: Long) {
                    }

                    override fun onDownloadBytesRead(task: DownloadTask, bytesLength: Long) {
                    }

                    override fun onDownloadComplete(it: DownloadTask?) {
                        // The listener result is moved to the UI thread before calling the caller
                        // and opening the reader; the callback gets 100 here versus 101 for a file
                        // already present.
                        activity.runOnUiThread {
                            callback(100)
                            QbSdk.openFileReader(activity, file.absolutePath, null, ValueCallback<String> {  })
                            it?.recycle()
                            activity.sendBroadcast(
                                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                        }
                    }

                })
                .create()
                .start()
    }
}
