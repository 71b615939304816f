/*
 * Builds a save callback that hands onSave a copy of the draft stamped with the current time as
 * updatedAt; the draft itself is left unchanged.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorSaveAction(
    draft: MutableState<ShotSpeechLine>,
    onSave: (ShotSpeechLine) -> Unit
): () -> Unit = {
    onSave(draft.value.copy(updatedAt = System.currentTimeMillis()))
}
