/*
 * Pairs one chat attachment with its prepared payloads: inline data URLs, remote video or frame
 * URLs with frame times, audio and extracted text.
 */
package com.calsatec.ui.screens

/**
 * A part not set stays null, empty or zero.
 */
internal data class PreparedChatAttachment(
    val source: UiChatAttachment,
    val directDataUrl: String? = null,
    val remoteVideoUrl: String? = null,
    val frameDataUrls: List<String> = emptyList(),
    val remoteFrameUrls: List<String> = emptyList(),
    val remoteFrameTimes: List<Double> = emptyList(),
    val durationSeconds: Double = 0.0,
    val hasAudio: Boolean = false,
    val audioDataUrl: String = "",
    val fileDataUrl: String? = null,
    val extractedText: String = ""
)
