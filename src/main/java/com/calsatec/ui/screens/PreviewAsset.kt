/*
 * Selects an asset for preview by writing its id into the shared previewAssetId state, which
 * composables reading that state pick up on recomposition.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoReferenceAsset

internal class PreviewAsset(
    private val asset: VideoReferenceAsset,
    private val previewAssetId: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() {
    previewAssetId.value = asset.id
  }
}
