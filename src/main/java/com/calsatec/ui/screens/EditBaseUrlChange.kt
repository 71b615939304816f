/*
 * Stores the edited base URL with leading and trailing whitespace trimmed on every change.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class EditBaseUrlChange(
    private val baseUrl: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setEditDialogBaseUrl(baseUrl, value.trim())
    }
}
