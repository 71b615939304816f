/*
 * Grabs one video frame at a millisecond position on the IO dispatcher, returning null if the
 * retriever throws.
 */
package com.calsatec.ui.screens

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun extractVideoFrame(
    retriever: MediaMetadataRetriever,
    targetMs: Long
): Bitmap? =
    withContext(Dispatchers.IO) {
        // The lock keeps concurrent grabs from using one shared retriever at once.
        synchronized(retriever) {
            // getFrameAtTime takes microseconds: 1500 ms becomes 1500000 us.
            val frameTimeUs = targetMs * 1000L
            try {
                retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST)
            } catch (_: Exception) {
                null
            }
        }
    }
