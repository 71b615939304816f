/*
 * Wraps the trial flow as a no-argument click callback for handleTrial.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

internal class StartTrialAction(
    private val scope: CoroutineScope,
    private val isStartingTrial: MutableState<Boolean>,
    private val isPurchasing: MutableState<Boolean>,
    private val purchaseMessage: MutableState<String>,
    private val prefsManager: PreferencesManager,
    private val onActivationSuccess: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Here isStartingTrial comes before isPurchasing, the reverse of PurchaseAction, so
        // swapping these two arguments would mix up the busy flags.
        handleTrial(scope, isStartingTrial, isPurchasing, purchaseMessage, prefsManager, onActivationSuccess)
    }
}
