/*
 * Expands or collapses a shot's candidate list by adding or removing its id in the shared set of
 * expanded shot ids.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

private class ToggleExpandedCandidate(
    private val shot: StoryboardShot,
    private val expandedCandidateShotIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned each time, so the state sees a new value; e.g. {"a"} becomes {"a",
        // "s"}, then {"a"} again.
        expandedCandidateShotIds.value = if (shot.id in expandedCandidateShotIds.value) expandedCandidateShotIds.value - shot.id else expandedCandidateShotIds.value + shot.id
    }
}
