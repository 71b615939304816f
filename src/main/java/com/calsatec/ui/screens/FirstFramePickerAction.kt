/*
 * Click handler that sets the frame target to FIRST and then flags the frame-source picker to be
 * shown, both through Compose state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class FirstFramePickerAction(
    private val frameTarget: MutableState<ShotFrameTarget>,
    private val showFrameSourcePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        frameTarget.value = ShotFrameTarget.FIRST
        showFrameSourcePicker.value = true
    }
}
