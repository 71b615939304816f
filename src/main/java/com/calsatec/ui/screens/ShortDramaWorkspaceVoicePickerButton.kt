/*
 * Renders an icon button that may open the voice preset picker. A new click handler is built on
 * each composition from the audio config, context and picker state held by this instance. The
 * handler opens the picker only when presets exist for the selected model; otherwise it shows a
 * toast.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.model.AudioApiConfig

private class ShortDramaWorkspaceVoicePickerButton(
    private val currentAudioApi: AudioApiConfig?,
    private val context: Context,
    private val showCharacterVoicePickerState: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke(): Unit = androidx.compose.material3.IconButton(
        onClick = ShortDramaWorkspaceVoicePickerOpenLambda(
            currentAudioApi = currentAudioApi,
            context = context,
            showCharacterVoicePickerState = showCharacterVoicePickerState,
        ),
    ) {
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.RecordVoiceOver,
            contentDescription = "选择预设音色",
        )
    }
}
