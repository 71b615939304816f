/*
 * Click handler that starts a new remote video series in scope, named from the current series
 * count, and then reloads the library.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchCreateVideoSeries(
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val library: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    private val seriesId: MutableState<String>,
    private val episodeId: MutableState<String>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The name is the fixed prefix plus the count + 1: with no library loaded it ends in 1,
        // and with three series it ends in 4.
        val name = "新短剧${(library.value?.series?.size ?: 0) + 1}"
        scope.launch {
            createVideoSeriesAndRefresh(prefsManager, name, scope, library, seriesId, episodeId, message)
        }
    }
}
