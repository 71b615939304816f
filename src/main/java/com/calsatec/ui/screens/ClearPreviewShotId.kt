/*
 * Callable that clears the shared preview shot id by setting its state to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearPreviewShotId(
    private val previewShotId: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() { previewShotId.value = null }
}
