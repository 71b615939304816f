/*
 * Drives vertical drag reordering of storyboard shots. Each pointer movement updates the
 * accumulated offset and the index where the dragged shot would land, bounded by its start index
 * and the shot count.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

private class StoryboardShotDragHandler(
    private val reorderThresholdPx: Float,
    private val dragStartIndex: MutableIntState,
    private val latestShotCount: State<Int>,
    private val dragOffsetY: MutableFloatState,
    private val dragIndex: MutableIntState,
) : (PointerInputChange, Offset) -> Unit {
    // Keeps the drag offset within the list bounds and derives the target index from it.
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the change consumed so that other pointer handlers which check consumption skip
        // this movement.
        change.consume()
        val minOffset = -(reorderThresholdPx * dragStartIndex.intValue)
        val maxOffset = reorderThresholdPx * (latestShotCount.value - 1 - dragStartIndex.intValue).coerceAtLeast(0)
        dragOffsetY.floatValue = (dragOffsetY.floatValue + dragAmount.y).coerceIn(minOffset, maxOffset)
        // For example, with a threshold of 100, start index 2 and five shots, the offset range is
        // -200 to 200. An offset of 150 truncates to 1, giving index 3, and -150 gives index 1.
        dragIndex.intValue = (dragStartIndex.intValue + (dragOffsetY.floatValue / reorderThresholdPx).toInt())
            .coerceIn(0, (latestShotCount.value - 1).coerceAtLeast(0))
    }
}
