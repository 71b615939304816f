/*
 * Clears the prompt after confirmation, resetting the text to empty and hiding both the
 * reference-mention list and the confirmation dialog.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class PromptResetAction(
    private val promptValue: MutableState<TextFieldValue>,
    private val showReferenceMentions: MutableState<Boolean>,
    private val showPromptClearConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A new empty value also puts the cursor at zero.
        promptValue.value = TextFieldValue("")
        showReferenceMentions.value = false
        showPromptClearConfirm.value = false
    }
}
