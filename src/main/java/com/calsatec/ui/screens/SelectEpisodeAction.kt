/*
 * No-argument function object that selects its episode by writing the episode's id into
 * episodeIdState, overwriting any previous selection.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

internal class SelectEpisodeAction(
    private val item: UnifiedAppApi.RemoteVideoEpisode,
    private val episodeIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
    episodeIdState.value = item.id
}
}
