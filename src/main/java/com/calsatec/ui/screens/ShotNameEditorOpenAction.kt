/*
 * Callable that opens the shot name editor. It first fills the draft with the name that
 * displayShotCardName gives for the shot, so editing starts from the name shown on the card.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

internal class ShotNameEditorOpenAction(
    private val shot: StoryboardShot,
    private val shotNameDraft: MutableState<String>,
    private val showShotNameEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        shotNameDraft.value = displayShotCardName(shot)
        showShotNameEditor.value = true
    }
}
