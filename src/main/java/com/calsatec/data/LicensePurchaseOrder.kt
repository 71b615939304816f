/*
 * Records one purchase order, whose status defaults to "pending", with its amount in fen and
 * payment times.
 */
package com.calsatec.data

/**
 * The license field defaults to null, so code reading an order must handle one that carries no
 * license.
 */
data class LicensePurchaseOrder(
    val orderId: String = "",
    val licenseId: String = "",
    val amountFen: Int = 0,
    val status: String = "pending",
    val orderString: String = "",
    val createdAt: Long = 0L,
    val expiresAt: Long = 0L,
    val paidAt: Long = 0L,
    val receipt: String = "",
    val license: LicensePayload? = null,
    val recovered: Boolean = false
)
