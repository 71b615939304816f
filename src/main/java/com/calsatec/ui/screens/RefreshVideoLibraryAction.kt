/*
 * Reloads the remote video library into shared Compose state and repairs the series and episode
 * selections; the action class is a no-argument handler for the same reload, and callers return
 * before the state changes.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshVideoLibraryAction(
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val library: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    private val seriesId: MutableState<String>,
    private val episodeId: MutableState<String>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        refreshVideoLibraryDialog(scope, prefsManager, library, seriesId, episodeId, message)
    }
}

/**
 * Reloads the library; a series or episode selection that no longer exists falls back to the first
 * one. A failure shows its message.
 */
internal fun refreshVideoLibraryDialog(
    scope: CoroutineScope,
    prefsManager: PreferencesManager,
    library: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    seriesId: MutableState<String>,
    episodeId: MutableState<String>,
    message: MutableState<String>,
) {
    scope.launch {
        UnifiedAppApi.listVideoLibrary(prefsManager).onSuccess { loaded ->
            library.value = loaded
            // Keeps the selected series if its id is still present, else takes the first; for ids
            // [a, c] and selection b the result is a, and an empty list gives an empty id.
            val series = loaded.series.firstOrNull { it.id == seriesId.value } ?: loaded.series.firstOrNull()
            seriesId.value = series?.id.orEmpty()
            // The episode is looked up only inside the chosen series, so switching series replaces
            // the old episode id with that series' first episode, or an empty id.
            episodeId.value = (series?.episodes?.firstOrNull { it.id == episodeId.value } ?: series?.episodes?.firstOrNull())?.id.orEmpty()
        }.onFailure { message.value = it.message.orEmpty() }
    }
}
