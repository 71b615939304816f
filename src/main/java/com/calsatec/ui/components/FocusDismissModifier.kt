package com.calsatec.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalTextToolbar

/**
 * Dismisses keyboard focus when the user taps a background area instead
 * of an editable field.
 *
 * This runs in the final pointer pass, so normal interactive children have
 * already handled the event. Only taps that nothing else consumed are treated
 * as background taps.
 *
 * How it works:
 * - [LocalTextToolbar] supplies the current text toolbar. A [DeletableTextToolbar]
 *   is dismissed immediately; any other toolbar receives its standard hide request.
 * - [awaitPointerEventScope] reads every pointer event in the final pass,
 *   including events that descendants already consumed.
 * - Press time and position come from the first pointer of the event. A consumed,
 *   dragging, or long gesture is ignored; otherwise a Release within 261 ms
 *   clears focus and hides the toolbar together.
 */
@Composable
fun Modifier.clearFocusOnBackgroundTap(
    focusManager: FocusManager,
    onBackgroundTap: () -> Unit = {},
): Modifier {
    val textToolbar = LocalTextToolbar.current

    // The keys restart the gesture loop when the focus manager, toolbar or callback changes, so a
    // tap never acts on a stale instance.
    return this.pointerInput(focusManager, textToolbar, onBackgroundTap) {
        awaitPointerEventScope {
            var downPosition = Offset.Zero
            var downWasConsumed = false
            var gestureDragged = false
            var downTimeMillis = 0L
            while (true) {
                // Final pass still delivers events that children consumed, which is what lets the
                // consumed flags below see them.
                val event = awaitPointerEvent(pass = PointerEventPass.Final)
                when (event.type) {
                    PointerEventType.Press -> {
                        downTimeMillis = event.changes.firstOrNull()?.uptimeMillis
                            ?: 0L
                        downPosition = event.changes.firstOrNull()?.position ?: Offset.Zero
                        downWasConsumed = event.changes.any { it.isConsumed }
                        gestureDragged = false // reset move tracking for new gesture
                    }
                    PointerEventType.Move -> {
                        val hasDragged = event.changes.any {
                            (it.position - downPosition).getDistance() > viewConfiguration.touchSlop
                        }
                        if (hasDragged) gestureDragged = true
                        // A child consuming mid-gesture also disqualifies the tap.
                        if (event.changes.any { it.isConsumed }) downWasConsumed = true
                    }
                    PointerEventType.Release -> {
                        val upTimeMillis =
                            event.changes.firstOrNull()?.uptimeMillis ?: downTimeMillis
                        // The release position is checked too, since a pointer can pass the slop
                        // without a Move that crossed it being seen.
                        val hasDragged =
                            gestureDragged || event.changes.any {
                                (it.position - downPosition).getDistance() >
                                    viewConfiguration.touchSlop
                            }
                        val elapsedMillis = upTimeMillis - downTimeMillis

                        if (!downWasConsumed &&
                            !hasDragged &&
                            elapsedMillis in 0L until 261L
                        ) {
                            // A quick, unconsumed tap without dragging counts as a background
                            // tap: clear focus and hide the selection toolbar together.
                            focusManager.clearFocus(force = true)
                            if (textToolbar is DeletableTextToolbar) {
                                textToolbar.dismissImmediately()
                            } else {
                                textToolbar.hide()
                            }
                            onBackgroundTap()
                        }
                        // The drag flag is reset on the next Press instead.
                        downWasConsumed = false
                    }
                }
            }
        }
    }
}
