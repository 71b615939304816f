/*
 * Takes the asset as an argument, puts it in renamingAsset and fills renameText with asset.name,
 * so the edit starts from the stored name.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoReferenceAsset

internal class SelectAssetToRename(
    private val renamingAsset: MutableState<VideoReferenceAsset?>,
    private val renameText: MutableState<String>,
) : Function1<VideoReferenceAsset, Unit> {
  override fun invoke(asset: VideoReferenceAsset) {
    renamingAsset.value = asset
    renameText.value = asset.name
  }
}
