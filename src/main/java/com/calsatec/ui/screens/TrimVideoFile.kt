package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** The source clipped to [startMs, endMs), as Media3 Transformer takes it. */
internal fun trimVideoMediaItem(sourceUri: Uri, startMs: Long, endMs: Long): MediaItem =
    MediaItem.Builder()
        .setUri(sourceUri)
        .setClippingConfiguration(
            MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(startMs)
                .setEndPositionMs(endMs)
                .build()
        )
        .build()

/**
 * Writes the range of the source to a new MP4 in the cache and returns its Uri, or null when the
 * export fails. Transformer runs on the main looper; cancelling the caller cancels the export.
 */
internal suspend fun trimVideoFile(context: Context, sourceUri: Uri, startMs: Long, endMs: Long): Uri? {
    val output = File(File(context.cacheDir, "trimmed_videos").apply { mkdirs() }, "trim_${System.currentTimeMillis()}.mp4")
    return withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            val transformer = Transformer.Builder(context)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        if (continuation.isActive) continuation.resume(Uri.fromFile(output))
                    }

                    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                        output.delete()
                        if (continuation.isActive) continuation.resume(null)
                    }
                })
                .build()
            continuation.invokeOnCancellation {
                // Transformer is driven from the thread that started it.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    transformer.cancel()
                    output.delete()
                }
            }
            try {
                transformer.start(EditedMediaItem.Builder(trimVideoMediaItem(sourceUri, startMs, endMs)).build(), output.absolutePath)
            } catch (_: Exception) {
                output.delete()
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }
}
