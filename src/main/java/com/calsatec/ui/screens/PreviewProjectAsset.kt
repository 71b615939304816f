/*
 * Opens a preview by recording, in two shared state values, the project asset and which of its
 * reference images to show.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset

private class PreviewProjectAsset(
    private val previewProjectAssetId: MutableState<String?>,
    private val previewProjectAssetImageId: MutableState<String?>
) : (ProjectAsset, String) -> Unit {
    override fun invoke(asset: ProjectAsset, assetId: String) {
        previewProjectAssetId.value = asset.id
        previewProjectAssetImageId.value = assetId
    }
}
