/*
 * Pairs a pay type with a name; data-class equality compares both fields.
 */
package com.calsatec.data

data class RechargePaymentMethod(
    val payType: String,
    val name: String
)
