/*
 * Starts generation for one shot by making it the only selected shot and then raising the
 * preflight confirmation flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

private class SelectShotForGeneration(
    private val shot: StoryboardShot,
    private val selectedShotIds: MutableState<Set<String>>,
    private val showPreflightConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The one-element set drops every shot selected before, e.g. {"a", "b"} becomes {"s"}.
        selectedShotIds.value = setOf(shot.id)
        showPreflightConfirm.value = true
    }
}
