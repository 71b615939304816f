/*
 * Emits the credit ledger list body for a LazyColumn as a function object, placing one
 * SettingsCreditLedgerRow per entry from the shared entries state.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.calsatec.data.CreditLedgerEntry

private class LegacyCreditsListContent(
    private val entries: MutableState<List<CreditLedgerEntry>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once per call, so the key lambda and the row lambda index the same
        // snapshot.
        val entryList = entries.value
        lazyColumn.items(
            count = entryList.size,
            key = { index -> creditEntryKey(entryList[index]) },
            contentType = { null }
        ) { index ->
            SettingsCreditLedgerRow(entryList[index])
        }
    }
}
