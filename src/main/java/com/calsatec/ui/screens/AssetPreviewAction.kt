/*
 * Callback that replaces the shared preview state with a DramaAssetPreview tagged "asset", holding
 * the asset id and the given reference id.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset

internal class AssetPreviewAction(
    private val preview: MutableState<DramaAssetPreview?>,
) : Function2<ProjectAsset, String, Unit> {
    override fun invoke(asset: ProjectAsset, referenceId: String) {
        preview.value = DramaAssetPreview("asset", asset.id, referenceId)
    }
}
