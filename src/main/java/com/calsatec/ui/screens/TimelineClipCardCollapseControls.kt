package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/** Closes the clip's controls, applying the trim range they hold first. */
internal fun collapseTimelineClipCardControls(
    onTrimChanged: (Long, Long) -> Unit,
    trimRange: MutableState<ClosedFloatingPointRange<Float>>,
    controlsExpanded: MutableState<Boolean>,
) {
    TimelineClipCardApplyTrim(onTrimChanged, trimRange)()
    controlsExpanded.value = false
}
