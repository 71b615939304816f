/*
 * Starts note editing for one entry. It records the entry as the one being edited, then fills the
 * draft from its stored note, or with empty text if none exists.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class EditNoteAction(
    private val entry: ImagePickerEntry,
    private val editingNoteEntry: MutableState<ImagePickerEntry?>,
    private val modelNotes: MutableState<Map<String, String>>,
    private val noteDraft: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingNoteEntry.value = entry
        noteDraft.value = modelNotes.value[entry.favoriteKey].orEmpty()
    }
}
