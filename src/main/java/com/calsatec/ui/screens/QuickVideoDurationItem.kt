/*
 * Shows the duration control for a video request, then a warning about durations the capability
 * does not declare. A built-in video with a non-empty list of durations gets chips for only those
 * values. Any other case gets a general editor that can change both the mode and the value. Both
 * paths write into the shared durationMode and duration states, and picking a value switches the
 * mode to "custom", which the warning check then reads.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.ModelCapability
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.textSecondary

internal class QuickVideoDurationItem(
    private val isBuiltInVideo: Boolean,
    private val builtInDurations: List<Int>,
    private val durationMode: MutableState<String>,
    private val duration: MutableIntState,
    private val selectedCapability: ModelCapability?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // An empty builtInDurations falls back to the editor even for built-in video, so the user
        // is never shown a row with no chips.
        if (isBuiltInVideo && builtInDurations.isNotEmpty()) {
            Text("时长", color = textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(7.dp))
            SupportedDurationChoices(
                currentDuration = duration.intValue,
                supportedDurations = builtInDurations,
                onDuration = { value ->
                    durationMode.value = "custom"
                    duration.intValue = value
                }
            )
        } else {
            VideoDurationEditor(
                durationMode = durationMode.value,
                duration = duration.intValue,
                title = "时长",
                onModeChange = { mode -> durationMode.value = mode },
                onValueChange = { value ->
                    durationMode.value = "custom"
                    duration.intValue = value
                }
            )
        }
        // Warn when a custom duration is not among the durations the capability declares
        val durationsSeconds = selectedCapability?.durationsSeconds ?: emptyList()
        // Example: the capability declares [5, 10] and the user picks 8 in custom mode, so the
        // warning appears. With no capability or an empty list, durationsSeconds is empty and
        // nothing is shown.
        if (durationMode.value == "custom" && durationsSeconds.isNotEmpty() && duration.intValue !in durationsSeconds) {
            Text(
                "当前能力档案未声明支持 ${duration.intValue} 秒，将按所选时长原样提交；若云端不支持会返回明确错误。",
                modifier = Modifier.padding(top = 6.dp),
                color = accentRed,
                fontSize = 10.sp
            )
        }
    }
}
