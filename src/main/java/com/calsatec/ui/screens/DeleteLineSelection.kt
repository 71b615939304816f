/*
 * Records the line picked for deletion as the pair (shot.id, line.id) in the shared
 * deletingLineTarget state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot

internal class DeleteLineSelection(
    val shot: StoryboardShot,
    val deletingLineTarget: MutableState<Pair<String, String>?>
) : (ShotSpeechLine) -> Unit {
    override operator fun invoke(line: ShotSpeechLine) {
        // The shot id comes first, so readers of the pair must destructure it in that order.
        deletingLineTarget.value = Pair(shot.id, line.id)
    }
}
