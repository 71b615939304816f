/*
 * Shows the output summary card as a list item, passing the episode, its clips, the shot lookup
 * map and the preflight result through unchanged.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.StoryboardShot

@Composable
internal fun LazyItemScope.OutputSummaryItem(
    episode: DramaEpisode,
    clips: List<EpisodeTimelineClip>,
    shotById: Map<String, StoryboardShot>,
    preflight: OutputPreflight
) {
    OutputSummaryCard(episode, clips, shotById, preflight)
}
