/*
 * Pairs a receipt with its license payload; recovered defaults to false.
 */
package com.calsatec.data

data class LicenseReceiptResult(
    val receipt: String,
    val license: LicensePayload,
    val recovered: Boolean = false
)
