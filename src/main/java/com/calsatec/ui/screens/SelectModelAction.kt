/*
 * Records a model choice, and clears the voice presets and the voice message when they belong to a
 * different model.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.AudioVoicePreset

private class SelectModelAction(
    private val model: String,
    private val selectedModel: MutableState<String>,
    private val voicePresetModel: MutableState<String>,
    private val voicePresets: MutableState<List<AudioVoicePreset>>,
    private val voiceMsg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedModel.value = model
        // Presets loaded for the same model are kept, so reselecting that model leaves the list
        // intact.
        if (voicePresetModel.value != model) {
            voicePresetModel.value = ""
            voicePresets.value = emptyList()
            voiceMsg.value = ""
        }
    }
}
