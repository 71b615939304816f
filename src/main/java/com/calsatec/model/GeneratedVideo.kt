/*
 * Holds one video-generation job as an immutable record: its inputs, its status and progress,
 * where the result was stored, its timing figures, and the credits reserved, charged and refunded
 * for it.
 */
package com.calsatec.model

/**
 * Only id is required. The timestamp default is read at construction, so each instance built
 * without one gets the current time. Changing a field means calling copy().
 */
data class GeneratedVideo(
    val id: String,
    val taskId: String = "",
    val apiConfigId: String? = null,
    val personImagePath: String = "",
    val referenceVideoPath: String = "",
    val prompt: String = "",
    val ratio: String = "16:9",
    val resolution: String = "1080p",
    val transferAudio: Boolean = true,
    val motionMode: String = "视频替换人物",
    val personCount: Int = 1,
    val status: String = "pending",
    val progress: Float = 0f,
    val resultVideoPath: String? = null,
    val resultVideoUrl: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val modelName: String = "",
    val errorMessage: String? = null,
    val sourceDurationMs: Long = 0L,
    val resultDurationMs: Long = 0L,
    val generationDurationMs: Long = 0L,
    val reservedCredits: Double = 0.0,
    val chargedCredits: Double = 0.0,
    val refundedCredits: Double = 0.0,
    val billingStatus: String = "",
    val statusMessage: String? = null,
    val logText: String? = null
)
