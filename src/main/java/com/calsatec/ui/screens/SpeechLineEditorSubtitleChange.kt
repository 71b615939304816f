/*
 * Builds a callback that writes the new subtitle into the draft's subtitleText through a copy of
 * the line.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorSubtitleChange(draft: MutableState<ShotSpeechLine>): (String) -> Unit =
    { subtitle: String ->
        draft.value = draft.value.copy(subtitleText = subtitle)
    }
