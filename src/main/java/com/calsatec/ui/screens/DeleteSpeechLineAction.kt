/*
 * Removes one speech line from a shot. It filters the shot's lines, saves the result through the
 * repository, passes the returned workspace to the callback, then clears the deleting-line target.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class DeleteSpeechLineAction(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val selectedEpisodeId: String,
    private val shot: StoryboardShot,
    private val line: ShotSpeechLine,
    private val deletingLineTarget: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        val projectId = project.id
        val episodeId = selectedEpisodeId
        val shotId = shot.id
        val lines = shot.speechLines
        onWorkspaceChanged(repository.setShotSpeechLines(
            projectId,
            episodeId,
            shotId,
            buildList {
                for (element in lines) {
                    // Lines are matched by id, so every element that shares line.id is dropped. If
                    // none match, the unchanged list is saved.
                    if (element.id != line.id) {
                        add(element)
                    }
                }
            },
        ))
        // The target is cleared only after the repository call returns, so it stays set if that
        // call throws.
        deletingLineTarget.value = null
    }
}
