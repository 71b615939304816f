package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi.RemoteVideoSeries

class SelectSeriesAction(
    private val series: RemoteVideoSeries,
    private val seriesIdState: MutableState<String>,
    private val episodeIdState: MutableState<String>
) : () -> Unit {

    /**
     * Selecting a series resets the episode to its first one, or an empty id when it has none.
     */
    override fun invoke() {
        seriesIdState.value = series.id
        episodeIdState.value = series.episodes.firstOrNull()?.id.orEmpty()
    }
}
