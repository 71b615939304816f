/*
 * Performs one chat-file export request from the current selection, then either reports the
 * outcome or closes if the account changed. ExportStartAction calls it inside a coroutine after
 * setting busy, and this function is what clears busy again.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi

internal suspend fun runChatFileExport(
    prefs: PreferencesManager,
    conversationId: String,
    account: String,
    onDismiss: () -> Unit,
    onExported: () -> Unit,
    files: MutableState<List<UnifiedAppApi.ChatExportFile>>,
    selected: MutableState<Set<String>>,
    filename: MutableState<String>,
    prefix: MutableState<String>,
    names: MutableState<Map<String, String>>,
    manifest: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The ids keep the order of the files list, and selected ids that are not in that list are
    // dropped: files [a, b, c] with selected {c, a} give [a, c].
    val fileIds = files.value.filter { it.id in selected.value }.map { it.id }
    val fileNames = names.value.filterKeys { it in selected.value }
    val result = UnifiedAppApi.exportChatFiles(
        prefs, conversationId, fileIds, filename.value, prefix.value, fileNames, manifest.value,
    )
    // Busy is reset before the account check, so the busy label clears on both the dismiss path
    // and the report path.
    busy.value = false
    // The signed-in account changed while exporting: close without reporting.
    if (prefs.getAppAccountSession()?.user?.id != account) {
        onDismiss()
        return
    }
    result.fold(
        onSuccess = { onExported() },
        onFailure = { error.value = it.message ?: "打包失败，请重试" },
    )
}
