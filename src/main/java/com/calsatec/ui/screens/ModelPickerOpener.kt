/*
 * Callback that sets the shared showModelPicker state to true, opening the picker.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ModelPickerOpener(private val showModelPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showModelPicker.value = true
    }
}
