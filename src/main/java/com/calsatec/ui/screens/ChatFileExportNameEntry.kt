/*
 * Stores a custom name for each file, keyed by file id and cut to 100 characters, so typing again
 * replaces that file's earlier entry.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.UnifiedAppApi.ChatExportFile

private class ChatFileExportNameEntry(
    private val file: ChatExportFile,
    private val namesState: MutableState<Map<String, String>>
) : (String) -> Unit {
    override fun invoke(name: String) {
        namesState.value = namesState.value + (file.id to name.take(100))
    }
}
