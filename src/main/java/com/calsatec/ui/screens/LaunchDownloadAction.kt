/*
 * Downloads the episode entries whose ids are currently selected, then reports a count and clears
 * the selection. All of this runs in one coroutine on the given scope, so the downloads happen one
 * after another before the message is set. Each entry is saved into the app cache directory as its
 * id plus ".mp4".
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchDownloadAction(
    private val scope: CoroutineScope,
    private val episode: UnifiedAppApi.RemoteVideoEpisode?,
    private val selectedEntryIdsState: MutableState<Set<String>>,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val messageState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // If the episode is null this list is empty, so nothing downloads, but the message is
            // still set and the selection still cleared.
            episode?.entries.orEmpty()
                .filter { it.id in selectedEntryIdsState.value }
                .forEach { entry ->
                    UnifiedAppApi.downloadVideoEntry(
                        prefsManager = prefsManager,
                        entry = entry,
                        targetFile = File(context.cacheDir, "${entry.id}.mp4")
                    )
                }
            // The count is read before the selection is emptied below, and swapping these two
            // steps would always report 0.
            messageState.value = "已下载 ${selectedEntryIdsState.value.size} 个视频"
            selectedEntryIdsState.value = emptySet()
        }
    }
}
