/*
 * Wraps persistSyncedLines as a no-argument callback for one shot. The captured project,
 * repository, episode id and workspace listener are forwarded on each call.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class PersistSyncedLinesAction(
    val shot: StoryboardShot,
    val project: VideoProject,
    val onWorkspaceChanged: Function1<VideoWorkspace, Unit>,
    val repository: VideoProjectRepository,
    val selectedEpisodeId: String
) : Function0<Unit> {
    override operator fun invoke() {
        // The argument order differs from saveLine: the project comes first here.
        persistSyncedLines(
            project,
            onWorkspaceChanged,
            repository,
            selectedEpisodeId,
            shot,
        )
    }
}
