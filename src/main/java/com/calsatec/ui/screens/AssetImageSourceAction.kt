/*
 * Callback that readies an image-source choice for a project asset by writing three shared states.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset

internal class AssetImageSourceAction(
    private val pendingProjectAssetImageId: MutableState<String>,
    private val imageSourceTarget: MutableState<String>,
    private val showImageSourceChoice: MutableState<Boolean>,
) : Function1<ProjectAsset, Unit> {
    override fun invoke(it: ProjectAsset) {
        pendingProjectAssetImageId.value = it.id
        // This tag separates the case from the "character" value that CharacterImageSourceAction
        // writes.
        imageSourceTarget.value = "project_asset"
        // The flag is raised last, after the id and target are already stored.
        showImageSourceChoice.value = true
    }
}
