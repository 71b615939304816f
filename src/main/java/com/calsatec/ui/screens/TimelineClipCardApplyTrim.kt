/*
 * Sends the current trim range to the trim callback as a Long pair, with each endpoint scaled by
 * 1000 and truncated toward zero, so 1.2345 becomes 1234.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.ranges.ClosedFloatingPointRange

internal class TimelineClipCardApplyTrim(
    private val onTrimChanged: (Long, Long) -> Unit,
    private val trimRange: MutableState<ClosedFloatingPointRange<Float>>
) : () -> Unit {
    override fun invoke() {
        onTrimChanged(
            (trimRange.value.start * 1000).toLong(),
            (trimRange.value.endInclusive * 1000).toLong()
        )
    }
}
