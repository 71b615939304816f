/*
 * Hides the source picker by setting its shared visibility flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SourcePickerDismiss(
    private val showSourcePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSourcePicker.value = false
    }
}
