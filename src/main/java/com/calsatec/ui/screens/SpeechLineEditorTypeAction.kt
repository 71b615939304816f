/*
 * Builds a callback that sets the draft's type; choosing "narration" also sets the speaker to the
 * narrator label, while any other type keeps the current speaker.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine

private fun SpeechLineEditorTypeAction(draft: MutableState<ShotSpeechLine>, type: String): () -> Unit = {
    val line = draft.value
    draft.value = line.copy(type = type, speaker = if (type == "narration") "旁白" else draft.value.speaker)
}
