/*
 * Immutable value holding one recharge order; the payment strings and timestamps default to empty
 * or zero.
 */
package com.calsatec.data

data class RechargeOrder(
    val orderId: String,
    val provider: String,
    val amountFen: Int,
    val credits: Double,
    val status: String,
    val orderString: String = "",
    val payUrl: String = "",
    val createdAt: Long = 0L,
    val paidAt: Long = 0L
)
