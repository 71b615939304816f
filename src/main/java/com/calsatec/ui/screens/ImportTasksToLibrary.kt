/*
 * Adds each remote task as a video asset of the given series and episode, one call after another,
 * then reports how many were added and reloads the library.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun importTasksToLibrary(
    tasks: List<UnifiedAppApi.RemoteTask>,
    prefsManager: PreferencesManager,
    series: UnifiedAppApi.RemoteVideoSeries,
    episode: UnifiedAppApi.RemoteVideoEpisode,
    message: MutableState<String>,
    scope: CoroutineScope,
    library: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    seriesId: MutableState<String>,
    episodeId: MutableState<String>,
) {
    var added = 0
    tasks.forEach { task ->
        // Fall back to the first non-blank prompt line, then the model name.
        val assetName = task.resultName.ifBlank {
            // For a prompt made of a blank line and then "  sunset ", the name is "sunset".
            task.prompt.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
                ?.ifBlank { task.modelDisplayName.ifBlank { "未命名视频" } }
                ?: task.modelDisplayName.ifBlank { "未命名视频" }
        }
        UnifiedAppApi.addVideoTaskToLibrary(
            prefsManager,
            task.id,
            series.id,
            episode.id,
            assetName,
        ).onSuccess {
            added += 1
        }.onFailure { err ->
            message.value = err.message.orEmpty()
        }
    }
    // The count message replaces any failure message set in the loop; with no success, the last
    // failure message stays.
    if (added > 0) {
        message.value = "已添加 $added 个视频"
    }
    // Runs even when nothing was added, so the dialog shows the current server state.
    refreshVideoLibraryDialog(
        scope,
        prefsManager,
        library,
        seriesId,
        episodeId,
        message,
    )
}
