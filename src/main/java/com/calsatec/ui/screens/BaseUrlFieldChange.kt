/*
 * Text-field callback that stores the typed base URL with surrounding whitespace trimmed.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class BaseUrlFieldChange(
    private val baseUrl: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { baseUrl.value = it.trim() }
}
