/*
 * Deletes a series, episode or entry by id through UnifiedAppApi and reports the outcome in shared
 * Compose state. The isSeries flag selects series deletion; otherwise the cached library decides
 * between episode and entry.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteVideo(
    isSeries: Boolean,
    prefsManager: PreferencesManager,
    id: String,
    libraryState: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    scope: CoroutineScope,
    seriesIdState: MutableState<String>,
    episodeIdState: MutableState<String>,
    messageState: MutableState<String>
) {
    val result = if (isSeries) {
        UnifiedAppApi.deleteVideoSeries(prefsManager, id)
    } else {
        // An id that belongs to an episode is deleted as an episode, anything else as an entry
        val episode = libraryState.value?.series?.flatMap { it.episodes }?.find { it.id == id }
        if (episode != null) {
            UnifiedAppApi.deleteVideoEpisode(prefsManager, id)
        } else {
            UnifiedAppApi.deleteVideoEntry(prefsManager, id)
        }
    }
    if (result.isSuccess) {
        refreshVideoLibraryDialog(scope, prefsManager, libraryState, seriesIdState, episodeIdState, messageState)
    }
    // Runs only on failure, and a null exception message is shown as an empty string.
    result.exceptionOrNull()?.let { messageState.value = it.message.orEmpty() }
}
