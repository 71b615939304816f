/*
 * Settings nested as inputs in VideoTokenQuoteRequest for a video quote.
 */
package com.calsatec.data

data class VideoTokenQuoteInputs(
    val aspectRatio: String,
    val resolution: String,
    val duration: Int,
    val assetIds: List<String>,
)
