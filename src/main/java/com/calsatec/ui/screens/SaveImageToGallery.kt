/*
 * Copies an image into the shared Pictures/CalsaTec folder through MediaStore, first downloading
 * it into a temporary cache file when no local copy exists. Every exception is caught and reported
 * with a toast on the main dispatcher, so callers never see a failure thrown. It calls blocking
 * network and file APIs directly and relies on being run on a background dispatcher, as
 * saveImageInBackground does.
 */
package com.calsatec.ui.screens

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import com.calsatec.model.GeneratedImage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun saveImageToGallery(saveImg: GeneratedImage, context: Context) {
    try {
        val localPath = saveImg.localPath
        val srcFile = if (localPath != null) {
            File(localPath)
        } else {
            // No local copy: download the image into the cache first
            val client = OkHttpClient()
            val req = Request.Builder().url(saveImg.url).build()
            val resp = client.newCall(req).execute()
            // A failed status closes the response and throws, which lands in the catch below and
            // shows the failure toast.
            if (!resp.isSuccessful) {
                resp.close()
                throw IOException("HTTP error")
            }
            // Unique cache name per download, so concurrent saves never share a temporary file.
            val tmpFile = File.createTempFile("tmp_save", ".jpg", context.cacheDir)
            resp.body?.byteStream()?.use { inp ->
                tmpFile.outputStream().use { out -> inp.copyTo(out) }
            }
            tmpFile
        }
        if (srcFile.exists()) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "huiyu_${System.currentTimeMillis()}.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CalsaTec")
            }
            // insert creates an empty entry, and the bytes are written into it next.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            uri?.let { dest ->
                runCatching {
                    context.contentResolver.openOutputStream(dest)!!.use { out ->
                        srcFile.inputStream().use { inp -> inp.copyTo(out) }
                    }
                }.onFailure { context.contentResolver.delete(dest, null, null) }.getOrThrow()
            }
            // Only the downloaded temporary file is removed; a caller's local file is left in
            // place.
            if (localPath == null) srcFile.delete()
            withContext(Dispatchers.Main) { showSavedToast(context) }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
        }
    }
}
