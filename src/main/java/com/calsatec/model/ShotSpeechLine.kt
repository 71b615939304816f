/*
 * Immutable record of one spoken line in a shot, holding its text, voice settings, pauses in
 * milliseconds, subtitle range and the state of its generated audio.
 */
package com.calsatec.model

/**
 * Subtitle start and end default to -1L, audio status to "idle", and each timestamp to the clock
 * reading when the object is built.
 */
data class ShotSpeechLine(
    val id: String = "",
    val type: String = "dialogue",
    val speaker: String = "",
    val text: String = "",
    val title: String = "",
    val voiceProfileId: String = "",
    val emotion: String = "自然",
    val speed: Float = 1f,
    val pitch: Float = 0f,
    val pauseBeforeMs: Int = 0,
    val pauseAfterMs: Int = 160,
    val emphasis: String = "",
    val pronunciation: String = "",
    val subtitleText: String = "",
    val subtitleStartMs: Long = -1L,
    val subtitleEndMs: Long = -1L,
    val audioPath: String = "",
    val audioStatus: String = "idle",
    val audioError: String = "",
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
