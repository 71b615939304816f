/*
 * Copies the fullscreen editor's text into the main prompt and then closes the fullscreen editor.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private class FullscreenPromptApply(
    private val fullscreenPromptValue: MutableState<TextFieldValue>,
    private val promptValue: MutableState<TextFieldValue>,
    private val showFullscreenPrompt: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Collapses the selection to the end of the text, so a 12-character text puts the cursor
        // at 12. Any selection made in the fullscreen editor is dropped.
        promptValue.value = fullscreenPromptValue.value.copy(
            selection = TextRange(fullscreenPromptValue.value.text.length)
        )
        showFullscreenPrompt.value = false
    }
}
