/*
 * Builds a click handler that clears renamingEntry and launches renameVideoEntry with the edited
 * name.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The name is trimmed and read when the lambda runs, before the coroutine starts, so later edits
 * to name do not change the request, and an all-blank name is still sent as empty.
 */
internal fun renameVideoEntryClick(
    scope: CoroutineScope,
    name: MutableState<String>,
    renamingEntry: MutableState<UnifiedAppApi.RemoteVideoEntry?>,
    prefsManager: PreferencesManager,
    entry: UnifiedAppApi.RemoteVideoEntry,
    messageState: MutableState<String>,
    libraryState: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    seriesIdState: MutableState<String>,
    episodeIdState: MutableState<String>
): () -> Unit = {
    val currentName = name.value.trim()
    renamingEntry.value = null
    scope.launch { renameVideoEntry(prefsManager, entry, currentName, messageState, scope, libraryState, seriesIdState, episodeIdState) }
}
