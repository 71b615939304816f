/*
 * Shows a hint line under the prompt input in the tertiary text color. When built-in input modes
 * are used, the hint is built from the current mode and the supported references, ratios,
 * resolutions and durations. Otherwise a fixed hint is shown, and those other arguments are
 * ignored.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.ui.theme.textTertiary

@Composable
internal fun InputModeHint(
    usesBuiltInInputModes: Boolean,
    supportsBuiltInReferenceImages: Boolean,
    supportsBuiltInReferenceVideos: Boolean,
    supportsBuiltInReferenceAudios: Boolean,
    supportedRatios: List<String>,
    supportedResolutions: List<String>,
    supportedDurations: List<Int>,
    builtInH3Mode: MutableState<String>
) {
    Text(
        text = if (usesBuiltInInputModes) {
            // Reading builtInH3Mode.value during composition makes the hint recompose whenever
            // that mode changes.
            videoInputModeDescription(
                builtInH3Mode.value,
                supportsBuiltInReferenceImages,
                supportsBuiltInReferenceVideos,
                supportsBuiltInReferenceAudios,
                supportedRatios,
                supportedResolutions,
                supportedDurations
            )
        } else {
            "输入视频提示词，可使用 @图1 引用参考图片"
        },
        color = textTertiary
    )
}
