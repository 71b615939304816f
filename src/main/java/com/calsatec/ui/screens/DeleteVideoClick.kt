/*
 * Builds a click handler that clears pendingDelete at once, then runs deleteVideo in the given
 * scope.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nothing happens until the returned lambda is invoked, and each invocation launches its own
 * coroutine, so repeated clicks send repeated deletes.
 */
internal fun deleteVideoClick(
    scope: CoroutineScope,
    pendingDelete: MutableState<Pair<String, Boolean>?>,
    isSeries: Boolean,
    prefsManager: PreferencesManager,
    id: String,
    libraryState: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    seriesIdState: MutableState<String>,
    episodeIdState: MutableState<String>,
    messageState: MutableState<String>
): () -> Unit = {
    pendingDelete.value = null
    scope.launch { deleteVideo(isSeries, prefsManager, id, libraryState, scope, seriesIdState, episodeIdState, messageState) }
}
