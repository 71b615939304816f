/*
 * Builds a callback that stores the chosen voice as the draft line's voiceProfileId through a
 * copy.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorVoiceChange(draft: MutableState<ShotSpeechLine>): (String) -> Unit =
    { voice: String ->
        draft.value = draft.value.copy(voiceProfileId = voice)
    }
