/*
 * Decides on each click whether the preset voice picker may open.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calsatec.model.AudioApiConfig

internal class ShortDramaWorkspaceVoicePickerOpenLambda(
    private val currentAudioApi: AudioApiConfig?,
    private val context: Context,
    private val showCharacterVoicePickerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Saved presets only count when they were fetched for the currently selected model.
        val presets = currentAudioApi?.voicePresets
            .orEmpty()
            .filter { currentAudioApi?.voicePresetModel == currentAudioApi?.selectedModel }
        // With no usable presets, a short toast is shown and the picker state is left untouched.
        if (presets.isEmpty()) {
            Toast.makeText(context, "请先在云端音频服务设置页获取并保存预设音色", Toast.LENGTH_SHORT).show()
        } else {
            showCharacterVoicePickerState.value = true
        }
    }
}
