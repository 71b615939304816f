/*
 * Callable that fills the name draft with displayShotCardName for the shot and then opens the shot
 * name editor, so editing starts from the displayed name.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

private class ShotNameEditorOpenAction2(
    private val shot: StoryboardShot,
    private val shotNameDraft: MutableState<String>,
    private val showShotNameEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        shotNameDraft.value = displayShotCardName(shot)
        showShotNameEditor.value = true
    }
}
