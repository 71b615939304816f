/*
 * Holds per-model success and failure tallies, last-outcome details and duration samples, and
 * derives a total and a whole-number success percentage from the tallies.
 */
package com.calsatec.model

data class ModelRuntimeStats(
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val lastSuccessAt: Long = 0L,
    val lastFailureAt: Long = 0L,
    val lastError: String = "",
    val lastProtocol: String = "",
    val lastEndpoint: String = "",
    val lastResponseShape: String = "",
    val verifiedProtocols: List<String> = emptyList(),
    val verifiedEndpoints: List<String> = emptyList(),
    val updatedAt: Long = 0L,
    val durationSamplesMs: List<Long> = emptyList(),
) {
    val totalCount: Int
        get() = successCount + failureCount

    /**
     * Integer division truncates: 2 successes out of 3 give 66; zero attempts give 0 instead of
     * dividing by zero.
     */
    val successRate: Int
        get() = if (totalCount == 0) 0 else successCount * 100 / totalCount
}
