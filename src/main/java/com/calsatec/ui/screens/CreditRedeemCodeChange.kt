/*
 * Normalizes redeem-code input by uppercasing it and keeping only letters, digits and hyphens,
 * then clears any earlier error.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class CreditRedeemCodeChange(
    private val code: MutableState<String>,
    private val errorMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // For example, " ab-1!" becomes "AB-1".
        code.value = input.uppercase().filter { ch ->
            ch.isLetterOrDigit() || ch == '-'
        }
        errorMessage.value = ""
    }
}
