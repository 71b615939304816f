/*
 * Callback that resets the picker state to an empty string.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private class ResetPicker(
    private val picker: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        picker.value = ""
    }
}
