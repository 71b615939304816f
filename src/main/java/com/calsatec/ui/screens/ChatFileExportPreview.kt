/*
 * Click handler that stores this file in the shared preview state, replacing any file held there
 * before.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.UnifiedAppApi.ChatExportFile

private class ChatFileExportPreview(
    private val file: ChatExportFile,
    private val previewState: MutableState<ChatExportFile?>
) : () -> Unit {
    override fun invoke() {
        previewState.value = file
    }
}
