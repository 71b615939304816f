/*
 * Moves a history button vertically as the user drags, storing the offset in dp in shared Compose
 * float state and keeping it within a fixed range.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density

internal class HistoryButtonDragHandler(
  private val density: Density,
  private val historyButtonOffsetValue: MutableFloatState
) : (PointerInputChange, Offset) -> Unit {
  override fun invoke(change: PointerInputChange, dragAmount: Offset) {
    // Consumes the change so other pointer handlers see this drag as already handled.
    change.consume()
    // Converts the vertical pixel delta to dp, e.g. a 30px drag at density 3 adds 10.
    historyButtonOffsetValue.floatValue =
      historyButtonOffsetValue.floatValue + with(density) { dragAmount.y.toDp().value }
    // Clamps to -200..400, so an offset of 395 plus 10 becomes 400.
    historyButtonOffsetValue.floatValue =
      historyButtonOffsetValue.floatValue.coerceIn(-200f, 400f)
  }
}
