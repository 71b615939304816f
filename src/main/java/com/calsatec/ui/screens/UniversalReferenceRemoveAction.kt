/*
 * Click action that removes one reference URI through the callback for its media kind.
 */
package com.calsatec.ui.screens

import android.net.Uri

internal class UniversalReferenceRemoveAction(
    private val isVideo: Boolean,
    private val onRemoveVideo: (Uri) -> Unit,
    private val uri: Uri,
    private val isAudio: Boolean,
    private val onRemoveAudio: (Uri) -> Unit,
    private val onRemoveImage: (Uri) -> Unit
) : () -> Unit by {
    /**
     * Video is checked before audio, so a URI flagged as both goes to video removal; anything else
     * goes to image removal.
     */
    val remove = if (isVideo) onRemoveVideo else if (isAudio) onRemoveAudio else onRemoveImage
    remove(uri)
}
