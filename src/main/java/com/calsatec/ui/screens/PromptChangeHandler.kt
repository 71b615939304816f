/*
 * Handles prompt text field edits. Each new value first goes through applyAtomicReferenceDeletion
 * against the previous value. The corrected result is stored and its text is reported to the
 * caller. The handler then shows reference mentions only when images exist and the character just
 * before the caret is '@'.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class PromptChangeHandler(
    private val onPromptChange: (String) -> Unit,
    private val referenceImages: List<Uri>,
    private val promptFieldValue: MutableState<TextFieldValue>,
    private val showReferenceMentions: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        val corrected = applyAtomicReferenceDeletion(
            promptFieldValue.value,
            value,
        )
        promptFieldValue.value = corrected
        onPromptChange(corrected.text)
        // Clamped so that selectionEnd - 1 always indexes a real character.
        val selectionEnd = corrected.selection.end.coerceIn(0, corrected.text.length)
        val shouldShow = referenceImages.isNotEmpty() &&
            selectionEnd > 0 &&
            corrected.text[selectionEnd - 1] == '@'
        showReferenceMentions.value = shouldShow
    }
}
