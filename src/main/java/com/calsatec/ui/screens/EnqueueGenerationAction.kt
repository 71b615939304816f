/*
 * Turns enqueuePendingGeneration into a no-argument callback. It captures the project, episode,
 * preflight result, pending shots, repository, workspace, WorkManager, context and shared state
 * that the call needs, and hands them all over unchanged on each invocation.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * Every value is fixed when the object is built, so an instance made before recomposition still
 * passes the old workspace, preflight result and shot list.
 */
private class EnqueueGenerationAction(
    private val selectedProject: VideoProject?,
    private val selectedEpisode: DramaEpisode?,
    private val generationPreflight: GenerationPreflight,
    private val pendingGenerationShots: List<StoryboardShot>,
    private val repository: VideoProjectRepository,
    private val workspace: VideoWorkspace,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val workManager: WorkManager,
    private val context: Context,
    private val currentVideoApi: MutableState<MotionApiConfig>,
    private val pendingGenerationShotIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Arguments pass by name, with generationPreflight becoming preflight and
        // pendingGenerationShots becoming pendingShots; selectedProject and selectedEpisode may be
        // null.
        enqueuePendingGeneration(
            selectedProject = selectedProject,
            selectedEpisode = selectedEpisode,
            preflight = generationPreflight,
            pendingShots = pendingGenerationShots,
            repository = repository,
            workspace = workspace,
            onWorkspaceChanged = onWorkspaceChanged,
            workManager = workManager,
            context = context,
            currentVideoApi = currentVideoApi,
            pendingGenerationShotIds = pendingGenerationShotIds
        )
    }
}
