/*
 * Callable that sets the shared showPromptPicker flag to true and never clears it.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class PromptPickerOpener(
    private val showPromptPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPromptPicker.value = true
    }
}
