/*
 * Immutable settings for one audio API endpoint, bundling connection details, model choices and
 * voice presets.
 */
package com.calsatec.model

/**
 * Every field has a default, so a no-argument instance can be built.
 */
data class AudioApiConfig(
    val id: String = "",
    val name: String = "",
    val baseUrl: String = "",
    val apiKey: String = "",
    val provider: String = "generic",
    val selectedModel: String = "",
    val availableModels: List<String> = emptyList(),
    val voicePresetModel: String = "",
    val voicePresets: List<AudioVoicePreset> = emptyList()
)
