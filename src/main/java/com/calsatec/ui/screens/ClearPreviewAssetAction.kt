/*
 * Callable that clears the shared preview asset id, so no asset stays selected for preview.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ClearPreviewAssetAction(
    private val previewAssetId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        previewAssetId.value = null
    }
}
