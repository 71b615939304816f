/*
 * Switches from the source picker to the history picker by clearing one visibility flag and
 * setting the other.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class OpenHistoryPicker(
    private val showSourcePicker: MutableState<Boolean>,
    private val showHistoryPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSourcePicker.value = false
        showHistoryPicker.value = true
    }
}
