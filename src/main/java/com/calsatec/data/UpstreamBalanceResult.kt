/*
 * Upstream balance lookup outcome: an availability flag plus display and diagnostic text.
 */
package com.calsatec.data

data class UpstreamBalanceResult(
    val available: Boolean,
    val display: String = "",
    val diagnostic: String = ""
)
