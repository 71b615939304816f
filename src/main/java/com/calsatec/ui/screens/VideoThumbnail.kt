/*
 * Reads a thumbnail bitmap for a video, taking the nearest sync frame at time zero.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

private suspend fun readVideoThumbnail(context: Context, previewUri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    // If opening the source or reading the frame throws, the result is null, and getFrameAtTime
    // can also return null itself.
    return try {
        retriever.setDataSource(context, previewUri)
        retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (e: Exception) {
        null
    } finally {
        // Runs on both the success path and the failure path, so the retriever is always released.
        retriever.release()
    }
}
