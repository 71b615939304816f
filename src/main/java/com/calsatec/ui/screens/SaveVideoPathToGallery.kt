/*
 * Publishes a local video file to the shared MediaStore video collection. It inserts an entry and
 * then streams the file into it, all on the IO dispatcher.
 */
package com.calsatec.ui.screens

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a local video into the gallery (Movies/CalsaTec). False for a blank path, a missing file
 * or any failure; a half-written gallery entry is removed.
 */
internal suspend fun saveVideoPathToGallery(context: Context, path: String, displayName: String): Boolean =
    withContext(Dispatchers.IO) {
        val source = File(path)
        if (path.isBlank() || !source.isFile) return@withContext false
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // The MIME type is always video/mp4, whatever the source file holds.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/CalsaTec")
        }
        // A null insert means no entry exists, so there is nothing to clean up.
        val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: return@withContext false
        // A null output stream is raised as an error so it takes the same path as a failed copy:
        // the inserted entry is deleted and the result is false.
        runCatching {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                source.inputStream().use { inp -> inp.copyTo(out) }
            } ?: error("no output stream")
        }.onFailure { context.contentResolver.delete(uri, null, null) }.isSuccess
    }
