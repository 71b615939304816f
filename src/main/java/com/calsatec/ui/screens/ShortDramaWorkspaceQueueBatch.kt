/*
 * Queues a new video generation batch for the selected shots of one episode. invoke numbers the
 * batch by counting the workspace's batches that match both this project id and this episode id,
 * then builds the title from that number. It passes everything to
 * shortDramaWorkspaceQueueNewVideoGeneration, including the current auto-merge choice and the
 * running-batch state.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calsatec.data.VideoBatchExecutor
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

import kotlinx.coroutines.CoroutineScope

internal class ShortDramaWorkspaceQueueBatch(
    private val workspace: VideoWorkspace,
    private val selectedShots: List<StoryboardShot>,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val autoMerge: MutableState<Boolean>,
    private val context: Context,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val currentVideoApi: MutableState<MotionApiConfig?>,
    private val scope: CoroutineScope,
    private val runningBatchIds: MutableState<Set<String>>,
    private val executor: VideoBatchExecutor,
) : () -> Unit {
  override fun invoke() {
    // Next batch number among this episode's existing batches
    val batchIndex =
        workspace.batches.count { batch ->
          batch.projectId == project.id && batch.episodeId == episode.id
        } + 1
    // autoMerge is read once, at call time, and passed as a plain Boolean. currentVideoApi and
    // runningBatchIds are passed as state holders rather than values.
    shortDramaWorkspaceQueueNewVideoGeneration(
        project = project,
        episode = episode,
        context = context,
        onWorkspaceChanged = onWorkspaceChanged,
        repository = repository,
        currentVideoApi = currentVideoApi,
        scope = scope,
        runningBatchIds = runningBatchIds,
        executor = executor,
        selectedShots = selectedShots,
        title = "\u6279\u6b21${batchIndex}",
        autoMerge = autoMerge.value,
    )
  }
}
