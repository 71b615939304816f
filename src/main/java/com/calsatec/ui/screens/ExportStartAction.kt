/*
 * Starts an export from a click. It marks the UI busy, clears any old error, then launches
 * runChatFileExport in the given scope with all the shared dialog state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ExportStartAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val prefs: PreferencesManager,
    private val conversationId: String,
    private val account: String,
    private val onDismiss: () -> Unit,
    private val onExported: () -> Unit,
    private val files: MutableState<List<UnifiedAppApi.ChatExportFile>>,
    private val selected: MutableState<Set<String>>,
    private val filename: MutableState<String>,
    private val prefix: MutableState<String>,
    private val names: MutableState<Map<String, String>>,
    private val manifest: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Both updates happen before launch, so the busy label and the cleared error show at once
        // instead of waiting for the coroutine to start.
        busy.value = true
        error.value = ""
        scope.launch {
            runChatFileExport(
                prefs, conversationId, account, onDismiss, onExported,
                files, selected, filename, prefix, names, manifest, busy, error,
            )
        }
    }
}
