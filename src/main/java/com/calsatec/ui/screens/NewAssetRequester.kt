/*
 * Opens the asset editor for a new asset in the given category; setting editingAsset to null drops
 * any asset left from an earlier edit.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset

internal class NewAssetRequester(
    private val editingAsset: MutableState<ProjectAsset?>,
    private val assetEditorCategory: MutableState<String>,
    private val showAssetEditor: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(category: String) {
        editingAsset.value = null
        assetEditorCategory.value = category
        showAssetEditor.value = true
    }
}
