/*
 * Wraps a request to generate audio for one shot as a no-argument callback. The constructor
 * captures the shot, project, episode, audio config, context, workspace callback, repository and
 * coroutine scope, and each invoke passes all of them unchanged to
 * shortDramaWorkspaceGenerateShotAudio. Because the values are fixed at construction, later
 * changes to the episode or config are not seen until a new instance is made.
 */
package com.calsatec.ui.screens

import android.content.Context

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

import kotlinx.coroutines.CoroutineScope

private class ShortDramaWorkspaceGenerateShotAudio(
    private val shot: StoryboardShot,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val currentAudioApi: AudioApiConfig,
    private val context: Context,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val scope: CoroutineScope,
) : () -> Unit {
  override fun invoke() {
    shortDramaWorkspaceGenerateShotAudio(
        shot = shot,
        project = project,
        episode = episode,
        currentAudioApi = currentAudioApi,
        context = context,
        onWorkspaceChanged = onWorkspaceChanged,
        repository = repository,
        scope = scope,
    )
  }
}
