/*
 * Grabs the sync frame nearest time zero from the video at path, releasing the retriever once
 * created, and turns any thrown error into null.
 */
package com.calsatec.ui.screens

import android.graphics.Bitmap

/**
 * 从视频文件提取开头的一帧，失败时返回 null
 */
internal fun extractFrameBitmap(path: String): Bitmap? = try {
    val retriever = android.media.MediaMetadataRetriever()
    try {
        retriever.setDataSource(path)
        retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } finally {
        try { retriever.release() } catch (_: Throwable) {}
    }
} catch (_: Throwable) { null }
