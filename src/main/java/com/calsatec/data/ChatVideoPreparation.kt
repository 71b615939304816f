/*
 * Describes a video's URL, duration, size, audio flag and frames; all fields default empty.
 */
package com.calsatec.data

data class ChatVideoPreparation(
    val videoUrl: String = "",
    val durationSeconds: Double = 0.0,
    val width: Int = 0,
    val height: Int = 0,
    val hasAudio: Boolean = false,
    val frames: List<ChatVideoFrame> = emptyList(),
)
