/*
 * Holds one resolution's billing mode and credits, defaulting to zero-priced per-second billing.
 */
package com.calsatec.data

data class RemoteVideoPrice(
    val resolution: String = "",
    val billingMode: String = "per_second",
    val creditsPerSecond: Double = 0.0,
    val creditsPerUse: Double = 0.0,
)
