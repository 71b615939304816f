/*
 * Returns a size-change callback that stores the viewport width and height as floats. Each is
 * clamped to at least 1, so a size of 0 by 600 is stored as 1 by 600.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

fun viewportSizeTracker(
    viewportWidth: MutableFloatState,
    viewportHeight: MutableFloatState
): (IntSize) -> Unit =
    { size ->
        viewportWidth.floatValue = size.width.toFloat().coerceAtLeast(1f)
        viewportHeight.floatValue = size.height.toFloat().coerceAtLeast(1f)
    }
