/*
 * Starts renaming an asset. It records the asset in renamingAsset and pre-fills renameText with
 * the supplied displayName rather than reading asset.name.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoReferenceAsset

internal class RenameAsset(
    private val asset: VideoReferenceAsset,
    private val displayName: String,
    private val renamingAsset: MutableState<VideoReferenceAsset?>,
    private val renameText: MutableState<String>,
) : Function0<Unit> {
  override fun invoke() {
    renamingAsset.value = asset
    renameText.value = displayName
  }
}
