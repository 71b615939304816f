/*
 * Holds reserved, charged, refunded and balance credits plus a status string, all defaulting to
 * zero or empty.
 */
package com.calsatec.data

data class MotionBillingSnapshot(
    val reservedCredits: Double = 0.0,
    val chargedCredits: Double = 0.0,
    val refundedCredits: Double = 0.0,
    val balanceCredits: Double = 0.0,
    val billingStatus: String = ""
)
