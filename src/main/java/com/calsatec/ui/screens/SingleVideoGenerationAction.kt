/*
 * Starts video generation for one storyboard shot by passing all its captured state to
 * shortDramaWorkspaceQueueNewVideoGeneration. It sends a one-shot list, a label built from the
 * shot's order and false as the last flag.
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

internal class SingleVideoGenerationAction(
    private val episode: DramaEpisode?,
    private val pendingShot: StoryboardShot,
    private val pendingSingleVideoShot: MutableState<StoryboardShot?>,
    private val project: VideoProject,
    private val context: Context,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val currentVideoApi: MutableState<out MotionApiConfig?>,
    private val scope: CoroutineScope,
    private val runningBatchIds: MutableState<Set<String>>,
    private val executor: VideoBatchExecutor
) : () -> Unit {
    override fun invoke() {
        // Prefers the episode's current copy of the shot, matched by id, so later edits are used;
        // falls back to the captured shot when the episode is null or lacks it.
        val targetShot = episode?.shots?.find { it.id == pendingShot.id } ?: pendingShot
        // The pending shot is cleared before queueing, whatever the queue call then does.
        pendingSingleVideoShot.value = null
        shortDramaWorkspaceQueueNewVideoGeneration(
            project,
            episode,
            context,
            onWorkspaceChanged,
            repository,
            currentVideoApi,
            scope,
            runningBatchIds,
            executor,
            listOf(targetShot),
            "单分镜${targetShot.order}",
            false
        )
    }
}
