/*
 * Renders the episode bar row of the output list: a small gap, then the bar with the current
 * episode, every project episode and the menu's open flag.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject

@Composable
internal fun LazyItemScope.OutputEpisodeItem(
    episode: DramaEpisode,
    project: VideoProject,
    episodeMenuExpanded: MutableState<Boolean>,
    onEpisodeSelected: (String) -> Unit
) {
    Spacer(Modifier.height(2.dp))
    // Both callbacks are remembered against their inputs, so the bar keeps the same instances
    // across recompositions until the state or callback changes; picking an episode also closes
    // the menu.
    OutputEpisodeBar(
        episode,
        project.episodes,
        episodeMenuExpanded.value,
        remember(episodeMenuExpanded) { EpisodeMenuExpandedSetter(episodeMenuExpanded) },
        remember(onEpisodeSelected, episodeMenuExpanded) { EpisodeSelectedAction(onEpisodeSelected, episodeMenuExpanded) }
    )
}
