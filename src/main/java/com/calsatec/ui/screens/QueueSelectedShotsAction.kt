/*
 * Wraps queueSelectedShots as a no-argument callback, so a confirm button can queue the selected
 * shots.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * Holds the episode, preflight result, selected shots, existing batches and project. It also holds
 * the selection, dialog and running-batch states as MutableState holders, so queueSelectedShots
 * can update the selection, the confirm dialog flag and the running batch set.
 */
internal class QueueSelectedShotsAction(
    private val episode: DramaEpisode,
    private val preflight: GenerationPreflight,
    private val selectedShots: List<StoryboardShot>,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val batches: List<VideoGenerationBatch>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val activeApi: MutableState<MotionApiConfig>,
    private val selectedShotIds: MutableState<Set<String>>,
    private val showPreflightConfirm: MutableState<Boolean>,
    private val workManager: WorkManager,
    private val runningBatchIds: MutableState<Set<String>>
) : Function0<Unit> {

    /**
     * Arguments are passed on in the same order the constructor declares them.
     */
    override fun invoke() {
        queueSelectedShots(
            episode,
            preflight,
            selectedShots,
            repository,
            project,
            batches,
            onWorkspaceChanged,
            activeApi,
            selectedShotIds,
            showPreflightConfirm,
            workManager,
            runningBatchIds
        )
    }
}
