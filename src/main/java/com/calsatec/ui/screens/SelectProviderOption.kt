/*
 * Option click handler that writes its fixed provider value into the shared provider state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SelectProviderOption(
    private val value: String,
    private val provider: MutableState<String>
) : () -> Unit {
    override fun invoke() { provider.value = value }
}
