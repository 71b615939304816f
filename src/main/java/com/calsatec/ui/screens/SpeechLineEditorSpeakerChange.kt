/*
 * Builds a callback that replaces the draft speech line with a copy holding the new speaker.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorSpeakerChange(draft: MutableState<ShotSpeechLine>): (String) -> Unit =
    { speaker: String ->
        draft.value = draft.value.copy(speaker = speaker)
    }
