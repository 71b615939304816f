/*
 * Wraps the shared collapse routine as a no-argument callback, holding the trim callback and both
 * state holders so a click handler can trigger it later.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.ranges.ClosedFloatingPointRange

internal class TimelineClipCardCollapseAction(
    private val onTrimChanged: (Long, Long) -> Unit,
    private val trimRange: MutableState<ClosedFloatingPointRange<Float>>,
    private val controlsExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        collapseTimelineClipCardControls(onTrimChanged, trimRange, controlsExpanded)
    }
}
