/*
 * Builds a callback that replaces the draft speech line with a copy holding the new spoken text.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorTextChange(draft: MutableState<ShotSpeechLine>): (String) -> Unit =
    { text: String ->
        draft.value = draft.value.copy(text = text)
    }
