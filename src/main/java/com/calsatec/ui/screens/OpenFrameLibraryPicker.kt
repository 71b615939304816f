/*
 * Switches from the frame source picker to the frame library picker by clearing one visibility
 * flag and setting the other.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class OpenFrameLibraryPicker(
    private val showFrameSourcePicker: MutableState<Boolean>,
    private val showFrameLibraryPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFrameSourcePicker.value = false
        showFrameLibraryPicker.value = true
    }
}
