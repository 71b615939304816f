/*
 * Checks that a local file really decodes as an image. It reads only the bounds first, then
 * decodes a downsampled bitmap and recycles it; any exception means unreadable.
 */
package com.calsatec.data

import android.graphics.BitmapFactory

import java.io.File

/** 验证本地图片文件是否可实际解码，避免仅依赖文件长度或扩展名。 */
object ImageFileValidation {
    fun isReadable(file: File): Boolean {
        if (!file.isFile || file.length() <= 0L) return false
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching false
            val options = BitmapFactory.Options().apply {
                // Scales by the longer side over 64, so a 4000x3000 image gives 62; small images
                // use 1.
                inSampleSize = (maxOf(bounds.outWidth, bounds.outHeight) / 64).coerceAtLeast(1)
            }
            BitmapFactory.decodeFile(file.absolutePath, options)?.also { it.recycle() } != null
        }.getOrDefault(false)
    }
}
