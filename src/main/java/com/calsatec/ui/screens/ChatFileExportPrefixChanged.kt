package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ChatFileExportPrefixChanged(
    private val prefixState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // Keeps only the first 60 characters; longer input is silently cut.
        prefixState.value = p1.take(60)
    }
}
