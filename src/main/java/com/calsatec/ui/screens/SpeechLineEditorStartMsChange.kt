package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

/**
 * Non-digits such as a minus sign are dropped, so negatives cannot be typed.
 */
private fun SpeechLineEditorStartMsChange(draft: MutableState<ShotSpeechLine>): (String) -> Unit =
    { startMs: String ->
        val line = draft.value
        // Only digits are kept; input without a number becomes -1.
        draft.value = line.copy(subtitleStartMs = startMs.filter { it.isDigit() }.toLongOrNull() ?: -1L)
    }
