/*
 * Writes a bitmap as JPEG at the given quality, 0 to 100, creating parent directories first.
 */
package com.hospital.common.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {
    fun saveBitmapAsJPG(bitmap: Bitmap, file: File, quality: Int) {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }
}
