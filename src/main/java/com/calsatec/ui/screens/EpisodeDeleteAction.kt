package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi.RemoteVideoEpisode

internal class EpisodeDeleteAction(
    private val episode: RemoteVideoEpisode,
    private val pendingDeleteState: MutableState<Pair<String, Boolean>?>
) : () -> Unit {

    override fun invoke() {
        // Only records a pending delete; deleteVideo tells the episode id from an entry id.
        pendingDeleteState.value = episode.id to false
    }
}
