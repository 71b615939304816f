/*
 * Renders a 13sp tertiary-colour hint whose wording depends on whether built-in input modes are in
 * use.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textTertiary

private class QuickVideoInputModeText(
    private val usesBuiltInInputModes: Boolean,
    private val supportsBuiltInReferenceImages: Boolean,
    private val supportsBuiltInReferenceVideos: Boolean,
    private val supportsBuiltInReferenceAudios: Boolean,
    private val ratioOptions: List<String>,
    private val resolutionOptions: List<String>,
    private val builtInDurations: List<Int>,
    private val h3Mode: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Because h3Mode.value is read during composition, the hint is rebuilt whenever the
        // selected mode changes.
        Text(
            text = when {
                // With built-in modes, the text comes from videoInputModeDescription, which
                // receives the current mode, the three reference-support flags, and the ratio,
                // resolution and duration lists. Otherwise a fixed Chinese hint asks for scene,
                // action, camera and mood, and for @-references to images or videos.
                usesBuiltInInputModes -> videoInputModeDescription(
                    mode = h3Mode.value,
                    supportsReferenceImages = supportsBuiltInReferenceImages,
                    supportsReferenceVideos = supportsBuiltInReferenceVideos,
                    supportsReferenceAudios = supportsBuiltInReferenceAudios,
                    aspectRatioOptions = ratioOptions,
                    resolutionOptions = resolutionOptions,
                    durations = builtInDurations,
                )
                else -> "描述画面、动作、镜头与氛围，@引用图片或视频"
            },
            color = textTertiary,
            fontSize = 13.sp
        )
    }
}
