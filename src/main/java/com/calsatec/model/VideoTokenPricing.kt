/*
 * Immutable holder for a list of VideoTokenRate entries plus two string settings.
 */
package com.calsatec.model

data class VideoTokenPricing(
    val rates: List<VideoTokenRate> = emptyList(),
    val referenceBasis: String = "video",
    val settlementSource: String = ""
)
