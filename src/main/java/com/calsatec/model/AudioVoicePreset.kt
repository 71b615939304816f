/*
 * Immutable description of one selectable voice, as held in an audio API configuration's preset
 * list.
 */
package com.calsatec.model

data class AudioVoicePreset(
    val voiceId: String = "",
    val name: String = "",
    val gender: String = "",
    val styleDescription: String = "",
    val previewUrl: String = "",
    val language: String = ""
)
