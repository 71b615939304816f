/*
 * Second option click handler; it also writes its fixed value into the shared provider state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SelectProviderOptionAlt(
    private val value: String,
    private val provider: MutableState<String>
) : () -> Unit {
    override fun invoke() { provider.value = value }
}
