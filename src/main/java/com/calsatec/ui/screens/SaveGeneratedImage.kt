/*
 * Saves a generated image to the shared Pictures/CalsaTec folder through MediaStore. It reads from
 * the image's local file when one is set, otherwise it downloads the URL into a temporary cache
 * file first. All of this runs on the IO dispatcher; the toasts are posted on Main, and any
 * exception thrown along the way ends in the failure toast.
 */
package com.calsatec.ui.screens

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.calsatec.model.GeneratedImage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 将生成的图片保存到相册；没有本地文件时先下载到缓存目录。
 * @param image 图片资源对象。
 * @param context 上下文环境。
 */
suspend fun saveGeneratedImage(
    image: GeneratedImage,
    context: Context
) {
    withContext(Dispatchers.IO) {
        try {
            val src: File = if (image.localPath != null) {
                File(image.localPath)
            } else {
                val client = OkHttpClient()
                val resp = client.newCall(Request.Builder().url(image.url).build()).execute()
                // A non-success response is closed and turned into an IOException, which the outer
                // catch reports as a failed save.
                if (!resp.isSuccessful) {
                    resp.close()
                    throw IOException("Download failed")
                }
                // Unique cache name per download, so concurrent saves never share a temporary file.
                File.createTempFile("tmp_save", ".jpg", context.cacheDir).also { f ->
                    resp.body?.byteStream()?.use { input -> f.outputStream().use { output -> input.copyTo(output) } }
                }
            }
            // A missing source file ends the save silently, with neither toast shown.
            if (!src.exists()) return@withContext
            val values = ContentValues().apply {
                // The millisecond timestamp gives each save a fresh display name.
                put(MediaStore.Images.Media.DISPLAY_NAME, "huiyu_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CalsaTec")
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // If streaming into the new entry fails, that entry is deleted and the error is
            // rethrown so it reaches the failure toast.
            uri?.let { targetUri ->
                runCatching {
                    context.contentResolver.openOutputStream(targetUri)!!.use { output ->
                        src.inputStream().use { input -> input.copyTo(output) }
                    }
                }.onFailure { context.contentResolver.delete(targetUri, null, null) }.getOrThrow()
            }
            // Only the downloaded temporary file is removed; a caller's local file is left in
            // place.
            if (image.localPath == null) src.delete()
            withContext(Dispatchers.Main) { showSavedToast(context) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showSaveFailedToast(context) }
        }
    }
}
