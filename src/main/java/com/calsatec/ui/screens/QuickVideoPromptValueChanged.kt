/*
 * Handles prompt edits by storing the edit after passing it through
 * applyAtomicQuickVideoReferenceDeletion, then recomputing whether the mention picker shows.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class QuickVideoPromptValueChanged(
    private val promptValue: MutableState<TextFieldValue>,
    private val referenceUris: MutableState<List<Uri>>,
    private val showReferenceMentions: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    override fun invoke(newValue: TextFieldValue) {
        // The previous value is read before the assignment, so the helper sees both the old and
        // the new text.
        promptValue.value = applyAtomicQuickVideoReferenceDeletion(promptValue.value, newValue)
        // The mention picker only opens while there are references to pick from.
        showReferenceMentions.value =
            referenceUris.value.isNotEmpty() &&
                shouldShowQuickVideoReferenceMentions(promptValue.value)
    }
}
