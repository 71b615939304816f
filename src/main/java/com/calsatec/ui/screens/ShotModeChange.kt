/*
 * Writes the mode picked in the dialog into the shared mode state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShotModeChange(
    private val modeState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        modeState.value = it
    }
}
