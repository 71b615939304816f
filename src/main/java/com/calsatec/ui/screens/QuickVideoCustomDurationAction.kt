package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Switches to the custom duration mode and stores the picked duration.
internal class QuickVideoCustomDurationAction(
    private val durationMode: MutableState<String>,
    private val duration: MutableIntState,
) : (Int) -> Unit {
    /**
     * Any picked value forces the "custom" mode, even one equal to the current duration.
     */
    override fun invoke(value: Int) {
        durationMode.value = "custom"
        duration.value = value
    }
}
