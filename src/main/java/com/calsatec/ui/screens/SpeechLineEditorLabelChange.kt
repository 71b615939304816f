/*
 * Builds a callback that replaces the draft speech line with a copy holding the new label.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorLabelChange(draft: MutableState<ShotSpeechLine>): (String) -> Unit =
    { label: String ->
        draft.value = draft.value.copy(label = label)
    }
