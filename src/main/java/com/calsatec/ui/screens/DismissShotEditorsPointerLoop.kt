/*
 * Runs forever in the Final pass, after child handlers have seen each event, and tracks one
 * gesture at a time: Press records its start time, Move flags it once a child consumes a change,
 * and Release clears focus and increments the signal counter so observers can react.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// A short press/release that no child consumed counts as a tap that dismisses the shot editors
private suspend fun AwaitPointerEventScope.awaitDismissShotEditorsTap(
    focusManager: FocusManager,
    dismissShotEditorsSignal: MutableIntState
) {
    var downTime = 0L
    var moved = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        when (event.type) {
            PointerEventType.Press -> {
                downTime = event.changes.firstOrNull()?.uptimeMillis ?: 0L
                moved = event.changes.any { it.isConsumed }
            }
            PointerEventType.Move -> {
                if (event.changes.any { it.isConsumed }) moved = true
            }
            PointerEventType.Release -> {
                val upTime = event.changes.firstOrNull()?.uptimeMillis ?: downTime
                // A press at 1000 ms and a release at 1200 ms give 200, which lies in 0..260, so
                // it counts; a release at 1300 ms does not.
                if (!moved && upTime - downTime in 0L..260L) {
                    focusManager.clearFocus(force = true)
                    dismissShotEditorsSignal.intValue += 1
                }
                moved = false
            }
        }
    }
}
