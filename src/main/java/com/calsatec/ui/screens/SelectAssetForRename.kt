/*
 * Begins a rename for the asset passed in: it stores the asset in renamingAsset and seeds
 * renameText with that asset's current name.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoReferenceAsset

internal class SelectAssetForRename(
    private val renamingAsset: MutableState<VideoReferenceAsset?>,
    private val renameText: MutableState<String>,
) : Function1<VideoReferenceAsset, Unit> {
  override fun invoke(asset: VideoReferenceAsset) {
    renamingAsset.value = asset
    renameText.value = asset.name
  }
}
