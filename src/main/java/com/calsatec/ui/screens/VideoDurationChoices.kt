/*
 * Builds the duration pickers of the video screens: a row of fixed chips for models with set
 * durations, and an auto or custom toggle that reveals a whole-second slider. Both only report
 * choices through callbacks, and the caller keeps the mode and value.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textSecondary
import kotlin.math.roundToInt

/** One chip per duration the model supports, "N秒". */
@Composable
fun SupportedDurationChoices(currentDuration: Int, supportedDurations: List<Int>, onDuration: (Int) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // A chip is selected by value, so when currentDuration is not in the list, no chip shows
        // as selected.
        items(supportedDurations) { seconds ->
            VideoChoiceChip("${seconds}秒", currentDuration == seconds) { onDuration(seconds) }
        }
    }
}

/** Auto (the model decides) or a custom duration of 2–30 s picked with a slider. */
@Composable
fun VideoDurationEditor(
    durationMode: String,
    duration: Int,
    title: String,
    onModeChange: (String) -> Unit,
    onValueChange: (Int) -> Unit
) {
    Text(title, color = textSecondary, fontSize = 13.sp)
    Spacer(Modifier.height(7.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        VideoChoiceChip("自动", durationMode == "auto") { onModeChange("auto") }
        // This chip shows the current duration even in auto mode.
        VideoChoiceChip("${duration}秒", durationMode == "custom") { onModeChange("custom") }
    }
    if (durationMode == "custom") {
        // Steps counts the stops between the two ends, so 27 gives 29 positions, one per second
        // from 2 to 30; roundToInt turns values like 14.99 into 15.
        Slider(
            value = duration.toFloat(),
            onValueChange = { onValueChange(it.roundToInt()) },
            valueRange = 2f..30f,
            steps = 27
        )
    }
}
