/*
 * Points the voice selector at one line by storing VoiceTarget("line", line.id, shot.id) in the
 * shared voiceTarget state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot

internal class LineVoiceSelection(
    val shot: StoryboardShot,
    val voiceTarget: MutableState<VoiceTarget?>
) : (ShotSpeechLine) -> Unit {
    override operator fun invoke(line: ShotSpeechLine) {
        // Unlike the Pair selections, the line id comes before the shot id here.
        voiceTarget.value = com.calsatec.ui.screens.VoiceTarget("line", line.id, shot.id)
    }
}
