/*
 * Clears the pending rename target by setting the shared rename-image state back to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.GeneratedImage

private class ClearRenameHistoryImage(
    private val renameHistoryImage: MutableState<GeneratedImage?>,
) : () -> Unit {
    override fun invoke() {
        renameHistoryImage.value = null
    }
}
