package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

/**
 * Delegates directly to readVideoDurationMs and adds no handling of its own.
 */
internal suspend fun readSourceDurationMs(context: Context, videoUri: Uri): Long {
    return readVideoDurationMs(context, videoUri)
}

/** The video's length in ms from its metadata; 0 when it can't be read. */
internal suspend fun readVideoDurationMs(context: Context, videoUri: Uri): Long {
    val (durationMs, retriever, _) = loadVideoMetadata(context, videoUri)
    retriever?.release()
    return durationMs
}
