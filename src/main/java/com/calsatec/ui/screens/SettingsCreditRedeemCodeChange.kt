/*
 * Handles each edit of the redeem code field.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsCreditRedeemCodeChange(
    private val code: MutableState<String>,
    private val errorMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        // For example, "ab c-1!" becomes "ABC-1": the input is uppercased, then everything except
        // letters, digits and hyphens is dropped.
        code.value = input.uppercase().filter { it.isLetterOrDigit() || it == '-' }
        // Any earlier error is cleared on every edit.
        errorMessage.value = ""
    }
}
