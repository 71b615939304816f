/*
 * Holds one credit quote: source length, billable seconds, per-ten-second rate, required credits
 * and current balance.
 */
package com.calsatec.data

data class MotionCreditQuote(
    val workflowKey: String,
    val resolution: Int,
    val sourceDurationMs: Long,
    val billableSeconds: Int,
    val creditsPerTenSeconds: Double,
    val requiredCredits: Double,
    val balanceCredits: Double
)
