/*
 * Renames an entry by id through UnifiedAppApi and follows the same pattern as moveVideoEntry: on
 * success it sets a "name updated" message and refreshes, and on failure it shows the error text.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun renameVideoEntry(
    prefsManager: PreferencesManager,
    entry: UnifiedAppApi.RemoteVideoEntry,
    newName: String,
    messageState: MutableState<String>,
    scope: CoroutineScope,
    libraryState: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    seriesIdState: MutableState<String>,
    episodeIdState: MutableState<String>
) {
    // Only the entry's id is sent, and newName is passed as given, so any trimming is up to the
    // caller.
    val result = UnifiedAppApi.renameVideoEntry(prefsManager, entry.id, newName)
    if (result.isSuccess) {
        messageState.value = "名称已更新"
        refreshVideoLibraryDialog(scope, prefsManager, libraryState, seriesIdState, episodeIdState, messageState)
    }
    result.exceptionOrNull()?.let { messageState.value = it.message.orEmpty() }
}
