/*
 * Fills a lazy list with one CreditLedgerRow per ledger entry, in list order.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import com.calsatec.data.CreditLedgerEntry

private class CreditLedgerListContent(
    private val entries: List<CreditLedgerEntry>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are keyed by entry id, so ids must be unique within the list.
        lazyColumn.items(
            count = entries.size,
            key = { index -> entries[index].id },
        ) { index ->
            CreditLedgerRow(entries[index])
        }
    }
}
