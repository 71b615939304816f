/*
 * Wraps version adoption as a no-argument callback: invoking it asks the repository to adopt the
 * captured version for the captured project and episode.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeOutputVersion
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class AdoptOutputVersionAction(private val repository: VideoProjectRepository, private val project: VideoProject, private val episode: DramaEpisode, private val version: EpisodeOutputVersion, private val onWorkspaceChanged: (VideoWorkspace) -> Unit) : Function0<Unit> {
    override fun invoke() {
        val workspace =
            repository.adoptOutputVersion(projectId = project.id, episodeId = episode.id, versionId = version.id)
        // The listener gets the workspace the repository returned, so the screen follows the
        // repository's result.
        onWorkspaceChanged(workspace)
    }
}
