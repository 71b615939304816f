package com.calsatec.ui.screens

import com.calsatec.data.CreditLedgerEntry

// Stable list key for ledger entries.
internal val LegacyCreditEntryKey: (CreditLedgerEntry) -> Any = { it.id }
