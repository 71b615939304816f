/*
 * Selection callback that writes its fixed provider value into the edit dialog's provider state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ProviderSelect(
    private val value: String,
    private val provider: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        setEditDialogProvider(provider, value)
    }
}
