/*
 * Records one credit ledger movement: its type, amount, the balance after it, what it references,
 * a note and its creation time.
 */
package com.calsatec.data

data class CreditLedgerEntry(
    val id: String,
    val type: String,
    val amount: Double,
    val balanceAfter: Double,
    val referenceType: String,
    val referenceId: String,
    val note: String,
    val createdAt: Long
)
