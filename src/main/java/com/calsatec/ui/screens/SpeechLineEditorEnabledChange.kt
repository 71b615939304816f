/*
 * Builds a callback that replaces the draft speech line with a copy holding the new enabled flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorEnabledChange(draft: MutableState<ShotSpeechLine>): (Boolean) -> Unit =
    { enabled: Boolean ->
        draft.value = draft.value.copy(enabled = enabled)
    }
