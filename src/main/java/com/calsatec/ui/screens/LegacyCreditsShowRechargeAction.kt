/*
 * Opens the recharge view by setting the shared showRecharge flag to true. It never sets the flag
 * back to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class LegacyCreditsShowRechargeAction(
    private val showRecharge: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRecharge.value = true
    }
}
