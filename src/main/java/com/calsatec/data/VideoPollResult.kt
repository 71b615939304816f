/*
 * Describes one poll of a video job: its state, the resulting URL, diagnostic details, and
 * optional timing and progress.
 */
package com.calsatec.data

/**
 * The numeric fields default to sentinels: httpCode is 0, and estimatedRemainingSeconds and
 * progress are -1.
 */
data class VideoPollResult(
    val state: String,
    val videoUrl: String = "",
    val message: String = "",
    val endpoint: String = "",
    val pollUrl: String = "",
    val responseShape: String = "",
    val httpCode: Int = 0,
    val failureCategory: String = "",
    val estimatedRemainingSeconds: Int = -1,
    val progress: Float = -1f
) {
    /**
     * These are the expected state values, but the constructor accepts any string.
     */
    companion object {
        const val COMPLETED = "completed"
        const val FAILED = "failed"
        const val PENDING = "pending"
    }
}
