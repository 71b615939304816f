/*
 * Adds the shot's id to the selected set when it is absent and removes it when present.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

private class ToggleShotSelection(
    private val shot: StoryboardShot,
    private val selectedShotIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Other selected ids are kept, e.g. {"a"} becomes {"a", "s"}. SelectShotForGeneration
        // replaces the whole set instead.
        selectedShotIds.value = if (shot.id in selectedShotIds.value) selectedShotIds.value - shot.id else selectedShotIds.value + shot.id
    }
}
