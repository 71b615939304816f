/*
 * Immutable record of one generated video option for a shot, keeping its URL, local path,
 * generation settings, measured size and the prompt used.
 */
package com.calsatec.model

/**
 * Numeric fields default to zero and createdAt to the clock time at construction.
 */
data class ShotVideoCandidate(
    val id: String = "",
    val label: String = "",
    val videoUrl: String = "",
    val videoPath: String = "",
    val modelName: String = "",
    val apiConfigId: String = "",
    val ratio: String = "",
    val resolution: String = "",
    val durationSeconds: Int = 0,
    val note: String = "",
    val coverPath: String = "",
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val videoDurationMs: Long = 0L,
    val source: String = "",
    val seed: Long = 0L,
    val fingerprint: String = "",
    val effectivePrompt: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
