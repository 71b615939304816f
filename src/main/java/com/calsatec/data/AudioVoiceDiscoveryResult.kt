package com.calsatec.data

import com.calsatec.model.AudioVoicePreset

/**
 * Result of fetch: success with voices, or failure with error text.
 */
data class AudioVoiceDiscoveryResult(
    val success: Boolean,
    val voices: List<AudioVoicePreset> = emptyList(),
    val error: String = ""
)
