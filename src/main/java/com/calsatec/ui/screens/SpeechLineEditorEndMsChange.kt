package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

/**
 * A digit string beyond Long.MAX_VALUE also parses to null, giving -1.
 */
private fun SpeechLineEditorEndMsChange(draft: MutableState<ShotSpeechLine>): (String) -> Unit =
    { endMs: String ->
        val line = draft.value
        // Only digits are kept; input without a number becomes -1.
        draft.value = line.copy(subtitleEndMs = endMs.filter { it.isDigit() }.toLongOrNull() ?: -1L)
    }
