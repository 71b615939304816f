/*
 * Opens the redeem view by setting the shared showRedeem flag to true. It never sets the flag back
 * to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class LegacyCreditsShowRedeemAction(
    private val showRedeem: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRedeem.value = true
    }
}
