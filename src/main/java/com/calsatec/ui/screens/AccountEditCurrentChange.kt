/*
 * Writes each edit of the current-password field straight into its shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class AccountEditCurrentChange(
    private val current: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        current.value = value
    }
}
