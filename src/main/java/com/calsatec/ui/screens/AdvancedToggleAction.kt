package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

// Flips the visibility of the advanced section in the shot editor.
internal class AdvancedToggleAction(
    private val showAdvanced: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each call inverts the current value, so two calls restore the original.
        showAdvanced.value = !showAdvanced.value
    }
}
