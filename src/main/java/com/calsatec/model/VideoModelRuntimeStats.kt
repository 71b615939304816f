/*
 * Immutable per-model record of success and failure counts, the last outcome's details and the
 * output properties seen so far; the total and the success rate are computed on each read rather
 * than stored.
 */
package com.calsatec.model

data class VideoModelRuntimeStats(
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val lastSuccessAt: Long = 0L,
    val lastFailureAt: Long = 0L,
    val lastError: String = "",
    val lastEndpoint: String = "",
    val lastResponseShape: String = "",
    val lastObservedAt: Long = 0L,
    val observedRatios: List<String> = emptyList(),
    val observedResolutions: List<String> = emptyList(),
    val observedDurationsSeconds: List<Int> = emptyList(),
    val observedInputModes: List<String> = emptyList(),
    val observedNativeAudio: Boolean? = null,
    val durationSamplesMs: List<Long> = emptyList()
) {
    val totalCount: Int get() = successCount + failureCount
    /**
     * Integer percentage rounded down: 2 successes out of 3 gives 200 / 3 = 66; a zero total
     * returns 0 instead of dividing by zero.
     */
    val successRate: Int get() = if (totalCount == 0) 0 else ((successCount * 100) / totalCount)
}
