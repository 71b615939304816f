/*
 * Opens a video on the IO dispatcher and returns its duration in milliseconds, an open retriever
 * kept for later frame grabs, and a display aspect ratio. On any exception the retriever is
 * released and the result falls back to zero duration, no retriever and 16:9. The caller owns a
 * returned retriever and must release it.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadVideoMetadata(
    context: Context,
    sourceUri: Uri
): Triple<Long, MediaMetadataRetriever?, Float> = withContext(Dispatchers.IO) {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, sourceUri)
        // Missing or non-numeric metadata becomes 0. For either dimension, this forces the 16:9
        // fallback below.
        val extractedDuration = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        val extractedWidth = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toFloatOrNull() ?: 0f
        val extractedHeight = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toFloatOrNull() ?: 0f
        val rotation = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toIntOrNull() ?: 0
        // Rotated videos report width and height swapped relative to display.
        val normalizedWidth = if (rotation == 90 || rotation == 270) extractedHeight else extractedWidth
        val normalizedHeight = if (rotation == 90 || rotation == 270) extractedWidth else extractedHeight
        // Example: a 1920x1080 stream tagged 90 degrees gives 1080/1920 = 0.5625; a 4000x1000
        // stream gives 4, clamped to 3.
        val extractedAspectRatio = if (normalizedWidth > 0f && normalizedHeight > 0f) {
            (normalizedWidth / normalizedHeight).coerceIn(0.4f, 3f)
        } else {
            16f / 9f
        }
        Triple(extractedDuration, retriever, extractedAspectRatio)
    } catch (_: Exception) {
        retriever.release()
        Triple(0L, null, 16f / 9f)
    }
}
