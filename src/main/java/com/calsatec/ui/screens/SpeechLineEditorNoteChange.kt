/*
 * Builds a callback that replaces the draft speech line with a copy holding the new note.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorNoteChange(draft: MutableState<ShotSpeechLine>): (String) -> Unit =
    { note: String ->
        draft.value = draft.value.copy(note = note)
    }
