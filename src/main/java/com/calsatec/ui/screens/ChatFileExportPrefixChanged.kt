/*
 * Text-field callback that saves the typed prefix, truncated to its first 60 characters.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ChatFileExportPrefixChanged(
    private val prefixState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(prefix: String) {
        prefixState.value = prefix.take(60)
    }
}
