/*
 * Records the line picked for editing as the pair (shot.id, line.id) in the shared
 * editingLineTarget state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot

internal class EditLineSelection(
    val shot: StoryboardShot,
    val editingLineTarget: MutableState<Pair<String, String>?>
) : (ShotSpeechLine) -> Unit {
    override operator fun invoke(line: ShotSpeechLine) {
        // The order is shot id then line id, the same as the delete and preview selections.
        editingLineTarget.value = Pair(shot.id, line.id)
    }
}
