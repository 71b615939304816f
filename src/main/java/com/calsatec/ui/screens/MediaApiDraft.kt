/*
 * Holds one editable media API configuration. Every field has a default, so an empty draft needs
 * no arguments, and provider starts as "generic".
 */
package com.calsatec.ui.screens

import com.calsatec.model.AudioVoicePreset

internal data class MediaApiDraft(
    val id: String = "",
    val name: String = "",
    val baseUrl: String = "",
    val apiKey: String = "",
    val provider: String = "generic",
    val selectedModel: String = "",
    val availableModels: List<String> = emptyList(),
    val voicePresetModel: String = "",
    val voicePresets: List<AudioVoicePreset> = emptyList(),
)
