/*
 * Builds a callback that replaces the draft speech line with a copy holding the new emotion.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorEmotionChange(draft: MutableState<ShotSpeechLine>): (String) -> Unit =
    { emotion: String ->
        draft.value = draft.value.copy(emotion = emotion)
    }
