/*
 * Holds a video generation price quote: per-second rate, required credits and current balance.
 */
package com.calsatec.data

data class VideoCreditQuote(
    val modelKey: String,
    val resolution: String,
    val durationSeconds: Int,
    val generationCount: Int,
    val creditsPerSecond: Double,
    val requiredCredits: Double,
    val balanceCredits: Double,
)
