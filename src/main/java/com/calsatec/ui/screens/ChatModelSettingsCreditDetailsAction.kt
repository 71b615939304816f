/*
 * A click handler that sets the shared showCreditDetails state to true, so Compose readers of that
 * state recompose.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ChatModelSettingsCreditDetailsAction(
    private val showCreditDetails: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreditDetails.value = true
    }
}
