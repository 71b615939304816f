/*
 * Launches a redeem attempt with the trimmed code, shows progress while it runs, stores the
 * returned error text, and dismisses only when that text is blank.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CreditRedeemSubmit(
    private val scope: CoroutineScope,
    private val onRedeem: suspend (String) -> String,
    private val onDismiss: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val errorMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            submitting.value = true
            errorMessage.value = onRedeem(code.value.trim())
            submitting.value = false
            // A blank result from onRedeem means success, and any non-blank text stays shown as
            // the error.
            if (errorMessage.value.isBlank()) {
                onDismiss()
            }
        }
    }
}
