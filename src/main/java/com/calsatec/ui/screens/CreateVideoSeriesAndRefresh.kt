/*
 * Creates a remote video series with the given name and, on success, reloads the library so the
 * selection states follow; a failure shows its message.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun createVideoSeriesAndRefresh(
    prefsManager: PreferencesManager,
    name: String,
    scope: CoroutineScope,
    library: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    seriesId: MutableState<String>,
    episodeId: MutableState<String>,
    message: MutableState<String>,
) {
    UnifiedAppApi.createVideoSeries(prefsManager, name).onSuccess {
        // The reload is launched in scope, so this function returns before the new library
        // arrives.
        refreshVideoLibraryDialog(scope, prefsManager, library, seriesId, episodeId, message)
    }.onFailure { message.value = it.message.orEmpty() }
}
