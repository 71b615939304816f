/*
 * Holds one video capability profile as plain value data: allowed ratios, resolutions, durations
 * in seconds, input modes, a reference-image limit and three optional feature flags.
 */
package com.calsatec.model

/**
 * A null flag means unset rather than false; updatedAt reads the clock at construction.
 */
data class UserVideoCapabilityProfile(
    val ratios: List<String> = emptyList(),
    val resolutions: List<String> = emptyList(),
    val durationsSeconds: List<Int> = emptyList(),
    val inputModes: List<String> = emptyList(),
    val maxReferenceImages: Int = 0,
    val nativeAudio: Boolean? = null,
    val firstFrame: Boolean? = null,
    val lastFrame: Boolean? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
