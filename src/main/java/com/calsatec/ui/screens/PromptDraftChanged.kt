/*
 * Handles each edit of the prompt text field. The new value is merged with the previous draft
 * through applyAtomicStoryboardMentionDeletion, using the known mention names, and the merged
 * value becomes the draft. The mention picker then opens when the edit grew the text by exactly
 * one character and an '@' sits just before the cursor.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class PromptDraftChanged(
    private val mentionNames: List<String>,
    private val promptDraft: MutableState<TextFieldValue>,
    private val showMentionPicker: MutableState<Boolean>,
) : Function1<TextFieldValue, Unit> {
  override fun invoke(updated: TextFieldValue) {
    // The old draft has to be read before it is overwritten below, because the length check
    // compares against it.
    val previous = promptDraft.value
    val merged = applyAtomicStoryboardMentionDeletion(previous, updated, mentionNames)
    promptDraft.value = merged
    val selectionEnd = merged.selection.end
    // A single typed '@' right before the cursor opens the mention picker
    if (merged.text.length == previous.text.length + 1 && selectionEnd > 0) {
      // Example: "hi" becoming "hi@" with the cursor at 3 checks index 2, which is '@'; getOrNull
      // returns null if the index falls outside the text.
      if (merged.text.getOrNull(selectionEnd - 1) == '@') {
        showMentionPicker.value = true
      }
    }
  }
}
