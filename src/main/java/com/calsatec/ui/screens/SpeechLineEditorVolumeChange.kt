/*
 * Builds a callback that replaces the draft speech line with a copy holding the new volume value.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorVolumeChange(draft: MutableState<ShotSpeechLine>): (Float) -> Unit =
    { volume: Float ->
        draft.value = draft.value.copy(volume = volume)
    }
