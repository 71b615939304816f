/*
 * Gives the credit rate per ten seconds for one workflow key at one resolution.
 */
package com.calsatec.data

data class CreditPrice(
    val workflowKey: String,
    val resolution: Int,
    val creditsPerTenSeconds: Double
)
