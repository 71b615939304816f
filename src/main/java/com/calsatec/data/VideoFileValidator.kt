/*
 * Decides whether a local file looks like a playable video by requiring a non-empty file, a video
 * track and a positive reported duration.
 */
package com.calsatec.data

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File

object VideoFileValidator {
    fun isPlayable(path: String): Boolean {
        val file = File(path)
        // Missing paths, directories and zero-length files are rejected before any media framework
        // objects are created.
        if (!file.isFile || file.length() <= 0L) return false
        val extractor = MediaExtractor()
        val retriever = MediaMetadataRetriever()
        return try {
            extractor.setDataSource(file.absolutePath)
            var hasVideoTrack = false
            for (index in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("video/", ignoreCase = true) == true) {
                    hasVideoTrack = true
                    break
                }
            }
            // Audio-only or image-only containers stop here; the finally block still releases both
            // objects.
            if (!hasVideoTrack) return false
            retriever.setDataSource(file.absolutePath)
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: 0L
            // A missing or non-numeric duration is treated as 0 and so fails the check.
            durationMs > 0L
        } catch (e: Exception) {
            false
        } finally {
            // Each release is wrapped separately so a failure in one still lets the other run.
            runCatching { extractor.release() }
            runCatching { retriever.release() }
        }
    }
}
