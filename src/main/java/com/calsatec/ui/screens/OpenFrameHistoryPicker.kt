/*
 * Switches from the frame source picker to the frame history picker by clearing one visibility
 * flag and setting the other.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class OpenFrameHistoryPicker(
    private val showFrameSourcePicker: MutableState<Boolean>,
    private val showFrameHistoryPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFrameSourcePicker.value = false
        showFrameHistoryPicker.value = true
    }
}
