/*
 * Toggles the expanded flag. Opening just sets it true, while closing goes through the shared
 * collapse routine so the trim callback and range travel with it.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.ranges.ClosedFloatingPointRange

internal class TimelineClipCardToggleControls(
    private val controlsExpanded: MutableState<Boolean>,
    private val onTrimChanged: (Long, Long) -> Unit,
    private val trimRange: MutableState<ClosedFloatingPointRange<Float>>
) : () -> Unit {
    override fun invoke() {
        if (controlsExpanded.value) {
            collapseTimelineClipCardControls(onTrimChanged, trimRange, controlsExpanded)
        } else {
            controlsExpanded.value = true
        }
    }
}
