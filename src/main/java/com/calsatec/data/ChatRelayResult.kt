/*
 * Holds a relayed reply's JSON text, its token usage and four credit figures.
 */
package com.calsatec.data

data class ChatRelayResult(
    val responseJson: String,
    val usage: ChatTokenUsage,
    val reservedCredits: Double,
    val chargedCredits: Double,
    val refundedCredits: Double,
    val balanceCredits: Double,
)
