/*
 * Cancels asset deletion by resetting the pending asset id to null without calling the repository.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShortDramaWorkspaceDismissDeleteProjectAsset(
    private val confirmDeleteProjectAssetId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        confirmDeleteProjectAssetId.value = null
    }
}
