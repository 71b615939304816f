/*
 * Records the line picked for preview as the pair (shot.id, line.id) in the shared
 * requestPreviewTarget state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot

internal class LinePreviewSelection(
    val shot: StoryboardShot,
    val requestPreviewTarget: MutableState<Pair<String, String>?>
) : (ShotSpeechLine) -> Unit {
    override operator fun invoke(line: ShotSpeechLine) {
        // Assigning a new Pair notifies readers of the state even when the same line is picked
        // again.
        requestPreviewTarget.value = Pair(shot.id, line.id)
    }
}
