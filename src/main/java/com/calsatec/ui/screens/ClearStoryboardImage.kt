/*
 * Handler for an image action on one storyboard shot. When an episode is present, it calls
 * setStoryboardImage for this shot and forwards the returned workspace to onWorkspaceChanged. It
 * then clears the preview id.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.GeneratedImage
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class ClearStoryboardImage(
    private val episode: DramaEpisode?,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val shot: StoryboardShot,
    private val previewShotId: MutableState<String?>,
) : (GeneratedImage) -> Unit {
    override fun invoke(image: GeneratedImage) {
            // With no episode the repository call and workspace update are skipped, but the
            // preview id below is still cleared.
            episode?.let { ep ->
                onWorkspaceChanged(
                    repository.setStoryboardImage(project.id, ep.id, shot.id, ""),
                )
            }
            previewShotId.value = null
    }
}
