/*
 * Opens the asset editor for an existing asset by storing the asset, copying its category into the
 * editor category holder, then setting the show flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset

internal class ExistingAssetEditRequester(
    private val editingAsset: MutableState<ProjectAsset?>,
    private val assetEditorCategory: MutableState<String>,
    private val showAssetEditor: MutableState<Boolean>
) : (ProjectAsset) -> Unit {
    override fun invoke(it: ProjectAsset) {
        editingAsset.value = it
        assetEditorCategory.value = it.category
        showAssetEditor.value = true
    }
}
