/*
 * Renders one shot of a lazy list as a lip-sync card. Both callbacks call the repository with the
 * project, episode and shot ids, then pass the returned workspace to onWorkspaceChanged. The
 * repository call therefore runs synchronously inside the click handler. An index outside items
 * throws IndexOutOfBoundsException.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class LipSyncShotItemContent(
    private val items: List<StoryboardShot>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val shot = items[index]
        LipSyncShotCard(
            shot = shot,
            onLipSync = {
                onWorkspaceChanged(repository.generateLipSync(project.id, episode.id, shot.id))
            },
            onAudio = {
                onWorkspaceChanged(repository.generateShotAudio(project.id, episode.id, shot.id))
            },
        )
    }
}
