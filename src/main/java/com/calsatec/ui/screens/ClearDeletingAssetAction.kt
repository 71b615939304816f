/*
 * A reusable callback that clears the asset marked for deletion by writing null into the shared
 * state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset

private class ClearDeletingAssetAction(
    private val deletingAsset: MutableState<ProjectAsset?>
) : () -> Unit {
    override fun invoke() {
        deletingAsset.value = null
    }
}
