/*
 * Builds a playable StoryboardShot for a whole episode and puts it in playingShot, so the
 * episode's merged output plays through the same state used for single shots.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

class CreateEpisodeShotAction(
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val playingShot: MutableState<StoryboardShot?>
) : () -> Unit {
    override fun invoke() {
        // The shot is marked completed, its video is finalOutputPath, and its ratio and resolution
        // come from the project defaults, so no generation step is needed.
        playingShot.value = StoryboardShot(
            id = "episode_${episode.id}",
            prompt = "${project.title} · ${episode.title}",
            aspectRatio = project.defaultRatio,
            resolution = project.defaultResolution,
            generationMode = "整集合成",
            mediaStatus = "completed",
            generatedVideoUrl = episode.finalOutputPath
        )
    }
}
