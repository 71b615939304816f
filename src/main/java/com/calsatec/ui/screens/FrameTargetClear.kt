/*
 * Resets the frame source flow: it hides the source picker and clears the frame target that was
 * being filled.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class FrameTargetClear(
    private val showFrameSourcePicker: MutableState<Boolean>,
    private val frameTarget: MutableState<ShotFrameTarget?>
) : () -> Unit {
    override fun invoke() {
        showFrameSourcePicker.value = false
        frameTarget.value = null
    }
}
