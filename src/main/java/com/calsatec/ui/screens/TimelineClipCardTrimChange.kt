/*
 * Stores a proposed slider range in the trim state only when its width is at least 0.2.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.ranges.ClosedFloatingPointRange

internal class TimelineClipCardTrimChange(
    private val trimRange: MutableState<ClosedFloatingPointRange<Float>>
) : (ClosedFloatingPointRange<Float>) -> Unit {
    override fun invoke(range: ClosedFloatingPointRange<Float>) {
        // Ignore ranges shorter than the minimum trim length
        if (range.endInclusive - range.start >= 0.2f) {
            // A range from 1.0 to 1.1 is dropped, leaving the previous range in place, while 1.0
            // to 1.5 is stored.
            trimRange.value = range
        }
    }
}
