/*
 * Wraps the purchase flow as a no-argument click callback. It carries both busy flags, the price
 * config, the message state, the preferences and the success callback into handlePurchase.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.LicensePurchaseConfig
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

internal class PurchaseAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val isPurchasing: MutableState<Boolean>,
    private val isStartingTrial: MutableState<Boolean>,
    private val purchaseConfig: MutableState<LicensePurchaseConfig>,
    private val purchaseMessage: MutableState<String>,
    private val prefsManager: PreferencesManager,
    private val onActivationSuccess: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Here isPurchasing comes before isStartingTrial, the reverse of StartTrialAction's call,
        // so keep the argument order in mind when editing.
        handlePurchase(context, scope, isPurchasing, isStartingTrial, purchaseConfig, purchaseMessage, prefsManager, onActivationSuccess)
    }
}
