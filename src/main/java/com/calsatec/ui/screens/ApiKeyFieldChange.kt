/*
 * Text-field callback that stores the typed API key with surrounding whitespace trimmed.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ApiKeyFieldChange(
    private val apiKey: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { apiKey.value = it.trim() }
}
