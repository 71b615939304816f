/*
 * Moves an entry under a chosen series and episode through UnifiedAppApi, then refreshes the
 * library on success.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun moveVideoEntry(
    prefsManager: PreferencesManager,
    entry: UnifiedAppApi.RemoteVideoEntry,
    series: UnifiedAppApi.RemoteVideoSeries,
    episode: UnifiedAppApi.RemoteVideoEpisode,
    messageState: MutableState<String>,
    scope: CoroutineScope,
    libraryState: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    seriesIdState: MutableState<String>,
    episodeIdState: MutableState<String>
) {
    val result = UnifiedAppApi.moveVideoEntry(prefsManager, entry, series.id, episode.id)
    if (result.isSuccess) {
        // The confirmation reads "moved to" followed by the series and episode names, and it is
        // set before refreshVideoLibraryDialog runs with the same messageState.
        messageState.value = "已移动到 ${series.name} / ${episode.name}"
        refreshVideoLibraryDialog(scope, prefsManager, libraryState, seriesIdState, episodeIdState, messageState)
    }
    // On failure the message is replaced with the exception text, or an empty string when that
    // text is null.
    result.exceptionOrNull()?.let { messageState.value = it.message.orEmpty() }
}
