/*
 * Callback that dismisses the drama asset preview by setting its shared state to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ClearPreviewAction(
    private val preview: MutableState<DramaAssetPreview?>
) : () -> Unit {
    override fun invoke() {
        preview.value = null
    }
}
