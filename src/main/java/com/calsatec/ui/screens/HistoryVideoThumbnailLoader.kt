/*
 * Grabs a preview bitmap from a local video file and returns null when the file can't be read or
 * decoded.
 */
package com.calsatec.ui.screens

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

import kotlinx.coroutines.CoroutineScope

internal class HistoryVideoThumbnailLoader(
    private val videoPath: String,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoPath.removePrefix("file://"))
            // Fall back to a frame at 0.5s when no frame at the start can be decoded.
            retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.getFrameAtTime(500_000L, MediaMetadataRetriever.OPTION_CLOSEST)
        } catch (_: Exception) {
            // Any setup or decode exception yields null, and the finally block still releases the
            // retriever.
            null
        } finally {
            retriever.release()
        }
    }
}
