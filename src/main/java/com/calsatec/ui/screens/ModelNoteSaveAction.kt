/*
 * Saves the trimmed draft to preferences under the entry's api id and model, mirrors it into the
 * notes map, then clears the editing entry.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager

internal class ModelNoteSaveAction(
    private val prefsManager: PreferencesManager,
    private val noteEntry: ImagePickerEntry,
    private val noteDraft: MutableState<String>,
    private val modelNotes: MutableState<Map<String, String>>,
    private val editingNoteEntry: MutableState<ImagePickerEntry?>,
) : () -> Unit {
    override fun invoke() {
        val note = noteDraft.value.trim()
        prefsManager.saveImageModelNote(noteEntry.api.id, noteEntry.model, note)
        // Assigns a fresh copy instead of changing the map in place, so the state gets a new
        // value; the note is stored under favoriteKey.
        modelNotes.value = modelNotes.value.toMutableMap().apply { this[noteEntry.favoriteKey] = note }
        editingNoteEntry.value = null
    }
}
