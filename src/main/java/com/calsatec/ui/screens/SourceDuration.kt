package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

/**
 * Delegates directly to readVideoDurationMs and adds no handling of its own.
 */
private suspend fun readSourceDurationMs(context: Context, videoUri: Uri): Long {
    return readVideoDurationMs(context, videoUri)
}
