/*
 * Stores each edit from the fullscreen prompt field, including its selection, without touching the
 * main prompt.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class FullscreenPromptValueChange(
    private val fullscreenPromptValue: MutableState<TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        fullscreenPromptValue.value = value
    }
}
