/*
 * Creates an episode under the given series when invoked as a callback. It launches a coroutine in
 * the supplied scope and calls the API with a generated name. On success it hands every shared
 * state to refresh; on failure it writes the error text, or an empty string, into the message
 * state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.UnifiedAppApi.RemoteVideoEpisode
import com.calsatec.data.UnifiedAppApi.RemoteVideoLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

class CreateEpisodeAction(
    private val episode: RemoteVideoEpisode,
    private val scope: CoroutineScope,
    private val manager: PreferencesManager,
    private val libraryState: MutableState<RemoteVideoLibrary?>,
    private val seriesIdState: MutableState<String?>,
    private val episodeIdState: MutableState<String?>,
    private val messageState: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // Default name gets a number in 1..99 derived from the series id
        val defaultEpisodeName = "新集数${(abs(episode.seriesId.hashCode()) % 99) + 1}"
        scope.launch {
            UnifiedAppApi.createVideoEpisode(
                manager,
                episode.seriesId,
                defaultEpisodeName
            ).onSuccess {
                refresh(scope, manager, libraryState, seriesIdState, episodeIdState, messageState)
            }.onFailure { messageState.value = it.message.orEmpty() }
        }
    }
}
