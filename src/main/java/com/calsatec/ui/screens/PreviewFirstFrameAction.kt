/*
 * Click handler that puts the first-frame asset's id into the preview-id state; with no asset it
 * does nothing and the previous id stays.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoReferenceAsset

private class PreviewFirstFrameAction(
    private val firstFrameAsset: VideoReferenceAsset?,
    private val previewAssetId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        firstFrameAsset?.let { previewAssetId.value = it.id }
    }
}
