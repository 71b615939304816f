/*
 * Loops forever over final-pass pointer events. On an unconsumed release while the controls are
 * open, it calls the shared collapse routine with the trim callback and both states.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import kotlin.ranges.ClosedFloatingPointRange

// Collapses the expanded controls when a pointer is released and no child consumed the event.
internal suspend fun AwaitPointerEventScope.awaitTimelineClipCardCollapse(
    onTrimChanged: (Long, Long) -> Unit,
    trimRange: MutableState<ClosedFloatingPointRange<Float>>,
    controlsExpanded: MutableState<Boolean>
) {
    while (true) {
        // The Final pass runs after children have handled the event, so the consumed check below
        // sees their result.
        val event = awaitPointerEvent(PointerEventPass.Final)
        val pointerUp = event.changes.any { it.changedToUpIgnoreConsumed() }
        if (controlsExpanded.value && pointerUp && event.changes.none { it.isConsumed }) {
            collapseTimelineClipCardControls(onTrimChanged, trimRange, controlsExpanded)
        }
    }
}
