/*
 * Holds one price tier: an optional token bound with input, output, cache-write and cache-read
 * prices.
 */
package com.calsatec.model

data class BuiltInContextPriceTier(
    val upToTokens: Long? = null,
    val input: Double = 0.0,
    val output: Double = 0.0,
    val cacheWrite: Double = 0.0,
    val cacheRead: Double = 0.0
)
