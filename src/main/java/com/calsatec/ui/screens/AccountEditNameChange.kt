/*
 * Stores nickname edits, keeping only the first 40 characters of longer input.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class AccountEditNameChange(
    private val name: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value.take(40)
    }
}
