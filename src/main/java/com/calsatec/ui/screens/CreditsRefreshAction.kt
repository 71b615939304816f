/*
 * Wraps refreshCredits as a no-argument callback so a button can start a refresh without holding
 * the scope, preferences or state holders itself.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.AppAccountSession
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RechargeConfig
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CreditsRefreshAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val prefsManager: PreferencesManager,
    private val error: MutableState<String>,
    private val ledger: MutableState<JSONObject?>,
    private val lastSync: MutableState<String>,
    private val profile: MutableState<JSONObject?>,
    private val session: MutableState<AppAccountSession?>,
    private val recharge: MutableState<RechargeConfig>
) : () -> Unit {
    override fun invoke() {
        // The same state objects are forwarded by name on every call, so any updates
        // refreshCredits makes to loading, error, ledger, lastSync, profile, session or recharge
        // reach every reader.
        refreshCredits(
            scope = scope,
            loading = loading,
            prefsManager = prefsManager,
            error = error,
            ledger = ledger,
            lastSync = lastSync,
            profile = profile,
            session = session,
            recharge = recharge
        )
    }
}
