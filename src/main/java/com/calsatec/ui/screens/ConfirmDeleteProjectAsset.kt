/*
 * Function object that stores the given project asset's id in shared state marking it for delete
 * confirmation, replacing any earlier id.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset

private class ConfirmDeleteProjectAsset(
    private val confirmDeleteProjectAssetId: MutableState<String?>
) : (ProjectAsset) -> Unit {
    override fun invoke(asset: ProjectAsset) {
        confirmDeleteProjectAssetId.value = asset.id
    }
}
