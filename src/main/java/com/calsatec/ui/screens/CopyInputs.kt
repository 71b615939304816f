/*
 * Copies the person image and the reference video for one entry by calling
 * MotionTransferWorker.copyInputFile twice in turn, with the entry id and a fixed label for each,
 * and returns both resulting paths.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

import com.calsatec.data.MotionTransferWorker

internal suspend fun copyInputs(
    context: Context,
    personUri: Uri,
    entryId: String,
    videoUri: Uri,
): Pair<String, String> {
    val personPath = MotionTransferWorker.copyInputFile(
        context,
        personUri,
        entryId,
        "person_image",
    )
    val videoPath = MotionTransferWorker.copyInputFile(
        context,
        videoUri,
        entryId,
        "reference_video",
    )
    // The first value is the image path and the second is the video path.
    return personPath to videoPath
}
