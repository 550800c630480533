/*
 * Connects the page's file inputs to Android pickers. The old openFileChooser entry and
 * onShowFileChooser both store their callback and call pick, which chooses the album or the
 * camera. The camera may first need the CAMERA permission. MainActivity must forward
 * onActivityResult and onRequestPermissionsResult here. Both end in receive, which delivers one
 * uri or null to the stored callbacks and then clears them.
 */
package com.hospital.common.webview

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.hospital.common.activity.MainActivity
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

/**
 * 页面的文件选择：从相册选图，或拍照（accept/capture 或 setImageParam 的 type 2 要求拍照时）；
 * 结果经 MainActivity 的 onActivityResult 交回页面，取消时交回 null
 */
class OpenFileWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    /**
     * Pending page callbacks. The entry points set them, and receive clears them after delivery.
     */
    private var uploadFile: ValueCallback<Uri>? = null
    private var uploadFiles: ValueCallback<Array<Uri>>? = null
    /**
     * The media store entry created for the current photo, read back when the camera result
     * arrives.
     */
    private var cameraUri: Uri? = null

    override fun openFileChooser(uploadFile: ValueCallback<Uri>?, acceptType: String?, captureType: String?) {
        this.uploadFile = uploadFile
        pick(acceptType.orEmpty(), !captureType.isNullOrEmpty())
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
        uploadFiles = filePathCallback
        pick(params?.acceptTypes?.joinToString(",").orEmpty(), params?.isCaptureEnabled == true)
        // Returning true tells the WebView that the app will answer filePathCallback itself.
        return true
    }

    private fun pick(acceptType: String, capture: Boolean) {
        // 页面设置的参数只用于这一次选图
        val camera = capture || acceptType.contains("camera") || SetImageParamHandler.params?.optInt("type") == 2
        SetImageParamHandler.params = null
        if (!camera) {
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), REQUEST_ALBUM)
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            // The answer comes back through onRequestPermissionsResult with
            // REQUEST_CAMERA_PERMISSION.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }

    private fun openCamera() {
        // 照片写入媒体库的新条目
        cameraUri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri), REQUEST_CAMERA)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_ALBUM && requestCode != REQUEST_CAMERA) return
        // A cancelled picker still delivers null so the page's input is released. The camera
        // result uses cameraUri because the photo was written to EXTRA_OUTPUT, not returned in
        // data.
        receive(if (resultCode != Activity.RESULT_OK) null else if (requestCode == REQUEST_CAMERA) cameraUri else data?.data)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) return
        // A denied request or empty grant results deliver null.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera() else receive(null)
    }

    private fun receive(uri: Uri?) {
        uploadFile?.onReceiveValue(uri)
        // The array callback gets a one-element array, or null when there is no uri.
        uploadFiles?.onReceiveValue(uri?.let { arrayOf(it) })
        // Clearing both callbacks keeps a later result from going to a callback that has already
        // been answered.
        uploadFile = null
        uploadFiles = null
    }

    companion object {
        const val REQUEST_ALBUM = 1001
        const val REQUEST_CAMERA = 1002
        const val REQUEST_CAMERA_PERMISSION = 1003
    }
}
