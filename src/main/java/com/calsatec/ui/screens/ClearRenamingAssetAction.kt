/*
 * Callable that ends renaming by setting the shared renaming-asset state back to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoReferenceAsset

internal class ClearRenamingAssetAction(
    private val renamingAsset: MutableState<VideoReferenceAsset?>
) : () -> Unit {
    override fun invoke() {
        renamingAsset.value = null
    }
}
