/*
 * Stores the edited API key with leading and trailing whitespace trimmed on every change.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class EditApiKeyChange(
    private val apiKey: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setEditDialogApiKey(apiKey, value.trim())
    }
}
