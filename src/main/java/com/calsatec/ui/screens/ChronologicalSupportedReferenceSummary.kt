/*
 * Renders the input-mode chips and the parameter line for a built-in video model. The caller owns
 * every value and handles every tap. A chip passes its mode key, not its label, to onH3ModeChange.
 * Each parameter text only fires its click callback, so opening pickers and storing choices happen
 * elsewhere.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textTertiary

/**
 * The input modes of a built-in model as chips (文生视频; 参考生视频 when it takes any reference;
 * 首尾帧 when it takes images), then the chosen ratio, resolution and duration.
 */
@Composable
internal fun ChronologicalSupportedReferenceSummary(
    supportsImages: Boolean,
    supportsVideos: Boolean,
    supportsAudios: Boolean,
    selectedRatio: String,
    ratioOptions: List<String>,
    selectedResolution: String,
    resolutionOptions: List<String>,
    selectedDuration: Int,
    durationOptions: List<Int>,
    h3Mode: String,
    onRatioClick: () -> Unit,
    onResolutionClick: () -> Unit,
    onDurationClick: () -> Unit,
    onH3ModeChange: (String) -> Unit,
) {
    // Pairs of mode key and shown label. The key is what h3Mode holds. TEXT is added
    // unconditionally, so the chip row is never empty.
    val modes = buildList {
        add("TEXT" to "文生视频")
        // Any one reference kind is enough: audio-only support still yields two chips, TEXT and
        // REFERENCE.
        if (supportsImages || supportsVideos || supportsAudios) add("REFERENCE" to "参考生视频")
        if (supportsImages) add("FIRST/LAST FRAME" to "首尾帧")
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // If h3Mode holds a key missing from this list, such as FIRST/LAST FRAME when images
            // are unsupported, no chip shows as selected.
            modes.forEach { (mode, label) ->
                VideoChoiceChip(label = label, selected = h3Mode == mode, onClick = { onH3ModeChange(mode) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each entry appears only when its option list is non-empty, so this row can end up
            // empty.
            if (ratioOptions.isNotEmpty()) Text("比例 ${videoParameterLabel(selectedRatio)}", color = textTertiary, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onRatioClick))
            if (resolutionOptions.isNotEmpty()) Text("清晰度 ${videoParameterLabel(selectedResolution)}", color = textTertiary, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onResolutionClick))
            // Duration is shown as raw seconds without videoParameterLabel, so 5 gives 时长 5秒.
            if (durationOptions.isNotEmpty()) Text("时长 ${selectedDuration}秒", color = textTertiary, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onDurationClick))
        }
    }
}
