/*
 * Packs the legacy credits dialog's scope, preferences and six state holders into a no-argument
 * function object. One instance can then be passed wherever a () -> Unit click callback is
 * expected.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.AppAccountSession
import com.calsatec.data.CreditLedgerEntry
import com.calsatec.data.CreditWallet
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RechargeConfig
import kotlinx.coroutines.CoroutineScope

private class LegacyCreditsRefreshAction(
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val session: MutableState<AppAccountSession>,
    private val wallet: MutableState<CreditWallet>,
    private val entries: MutableState<List<CreditLedgerEntry>>,
    private val rechargeConfig: MutableState<RechargeConfig?>
) : () -> Unit {
    override fun invoke() {
        // Each call forwards the same held references, in fixed order, to
        // refreshLegacyCreditsDialog. The states are shared objects, so anything it writes to them
        // is seen by every other reader.
        refreshLegacyCreditsDialog(
            scope,
            prefsManager,
            loading,
            message,
            session,
            wallet,
            entries,
            rechargeConfig
        )
    }
}
