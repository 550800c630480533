package com.hospital.common.util

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.hospital.common.common.AppManager
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import java.io.File

/**
 * Picks a picture for a chat: from the album (result data = the picture's uri) or from the
 * camera (the picture is written to cameraFile). Results come back to the activity's
 * onActivityResult with these request codes.
 */
object ImageUtils {
    const val CODE_GALLERY_REQUEST = 0xa0
    const val CODE_CAMERA_REQUEST = 0xa1

    val cameraFile: File get() = File(AppManager.appCacheDir, "camera.jpg")

    fun autoObtainStoragePermission(activity: Activity) {
        AndPermission.with(activity).runtime().permission(Permission.Group.STORAGE)
                .onGranted {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                    activity.startActivityForResult(intent, CODE_GALLERY_REQUEST)
                }
                .onDenied { ToastUtil.showToast(activity, "缺少相关权限") }
                .start()
    }

    fun autoObtainCameraPermission(activity: Activity) {
        AndPermission.with(activity).runtime().permission(Permission.Group.CAMERA)
                .onGranted {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // AndPermission's FileProvider (<package>.file.path.share)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, AndPermission.getFileUri(activity, cameraFile))
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    activity.startActivityForResult(intent, CODE_CAMERA_REQUEST)
                }
                .onDenied { ToastUtil.showToast(activity, "缺少相关权限") }
                .start()
    }
}
