/*
 * Writes each edit of the new-password field straight into its shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class AccountEditNextChange(
    private val next: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        next.value = value
    }
}
