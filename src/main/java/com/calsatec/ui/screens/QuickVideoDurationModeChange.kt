/*
 * Writes whatever mode string it receives straight into the shared duration-mode state, without
 * checking it, as a one-argument callback.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class QuickVideoDurationModeChange(
    private val durationMode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        durationMode.value = value
    }
}
