/*
 * Holds an account's credit balance, recharge and spend totals, and optional price lists.
 */
package com.calsatec.data

data class CreditWallet(
    val accountNo: String,
    val balance: Double,
    val totalRecharged: Double,
    val totalSpent: Double,
    val prices: List<CreditPrice> = emptyList(),
    val imagePrices: List<ImagePrice> = emptyList()
)
