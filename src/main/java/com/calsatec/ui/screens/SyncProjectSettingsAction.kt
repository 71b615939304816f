/*
 * Re-applies the project's default video settings to its eligible shots. It reloads the workspace
 * from the repository, rebuilds the project with updated shots and saves it. It then clears the
 * confirmation flag, reports the saved workspace through the callback and shows a toast.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

import kotlin.ranges.coerceIn

internal class SyncProjectSettingsAction(
    private val repository: VideoProjectRepository,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val context: Context,
    private val project: VideoProject,
    private val confirmSyncProjectSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val workspace = repository.load()
        // Returns silently, leaving the flag set, when the project is no longer in the stored
        // workspace.
        val currentProject = workspace.projects.find { it.id == project.id } ?: return
        // Ids of every shot referenced by any batch of this project; these shots keep their
        // settings.
        val activeShotIds = workspace.batches.asSequence()
            .filter(BatchProjectFilter(currentProject))
            .flatMap(BatchShotIds).toSet()
        // Only shots that are not part of a batch and are still draft or failed take the project defaults
        val updatedProject = currentProject.copy(episodes = currentProject.episodes.map { episode ->
            episode.copy(shots = episode.shots.map { shot ->
                if (shot.id in activeShotIds || shot.status !in setOf("draft", "failed")) return@map shot
                // Duration takes the project value only in custom mode; otherwise the shot keeps
                // its own seconds clamped to 2..15, so 20 becomes 15 and 1 becomes 2.
                shot.copy(
                    ratio = currentProject.defaultRatio,
                    resolution = currentProject.defaultResolution,
                    durationMode = currentProject.defaultDurationMode,
                    durationSeconds = if (currentProject.defaultDurationMode == "custom") currentProject.defaultDurationSeconds else shot.durationSeconds.coerceIn(2, 15),
                    audioMode = currentProject.defaultAudioMode,
                    settingsSource = "project"
                )
            })
        })
        confirmSyncProjectSettings.value = false
        onWorkspaceChanged(repository.upsertProject(updatedProject))
        Toast.makeText(context, "项目设置已同步到未生成分镜", Toast.LENGTH_SHORT).show()
    }
}
