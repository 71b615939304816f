/*
 * Removes the reference at a fixed index: it rewrites the prompt text, drops that Uri from the
 * list and hides mentions once no references remain.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private class RemoveReferenceAction(
    private val index: Int,
    private val promptValue: MutableState<TextFieldValue>,
    private val referenceUris: MutableState<List<Uri>>,
    private val showReferenceMentions: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val nextPrompt = removeQuickVideoImageReference(promptValue.value.text, index)
        // The selection becomes a caret at the old start, clamped to the new text, so a start of
        // 20 with a 15-character prompt gives 15.
        promptValue.value = promptValue.value.copy(
            text = nextPrompt,
            selection = TextRange(minOf(promptValue.value.selection.start, nextPrompt.length))
        )
        referenceUris.value = referenceUris.value.filterIndexed { currentIndex, _ -> currentIndex != index }
        if (referenceUris.value.isEmpty()) showReferenceMentions.value = false
    }
}
