/*
 * Writes each edit of the confirm-password field straight into its shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class AccountEditConfirmChange(
    private val confirm: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        confirm.value = value
    }
}
