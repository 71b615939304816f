/*
 * Previews the shot's last-frame asset by storing its id in previewAssetId.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoReferenceAsset

internal class PreviewLastFrame(
    private val lastFrameAsset: VideoReferenceAsset?,
    private val previewAssetId: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() {
    // With no last-frame asset, a tap does nothing and any current preview stays as it is.
    if (lastFrameAsset != null) {
      previewAssetId.value = lastFrameAsset.id
    }
  }
}
