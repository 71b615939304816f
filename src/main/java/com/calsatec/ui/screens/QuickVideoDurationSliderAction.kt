package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Switches to the custom duration mode and stores the picked duration.
internal class QuickVideoDurationSliderAction(
    private val durationMode: MutableState<String>,
    private val duration: MutableIntState,
) : (Int) -> Unit {
    /**
     * A slider move always leaves any preset mode, even when the value is unchanged.
     */
    override fun invoke(value: Int) {
        durationMode.value = "custom"
        duration.value = value
    }
}
