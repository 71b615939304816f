/*
 * Opens the history picker by setting its shared flag to true. Nothing here sets it back to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowHistoryPickerAction(
    private val showHistoryPickerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHistoryPickerState.value = true
    }
}
