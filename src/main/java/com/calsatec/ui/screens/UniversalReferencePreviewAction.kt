/*
 * Click action that opens a preview of one reference, passing its URI as a string.
 */
package com.calsatec.ui.screens

import android.net.Uri

internal class UniversalReferencePreviewAction(
    private val isAudio: Boolean,
    private val onPreviewAudio: (String) -> Unit,
    private val uri: Uri,
    private val isVideo: Boolean,
    private val onPreviewVideo: (String) -> Unit,
    private val onPreviewImage: (String) -> Unit
) : () -> Unit by {
    /**
     * Audio is checked before video, so a URI flagged as both opens the audio preview; anything
     * else opens the image preview.
     */
    val preview = if (isAudio) onPreviewAudio else if (isVideo) onPreviewVideo else onPreviewImage
    preview(uri.toString())
}
