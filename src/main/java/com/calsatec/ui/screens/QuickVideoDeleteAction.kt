/*
 * Deletes one quick video history entry's project both remotely and locally. Server task ids are
 * first hidden and marked deletion-pending in preferences. The project's queued or processing
 * batches then have their WorkManager work cancelled. Remote deletion runs on a detached IO
 * coroutine, while the local batch, playback and workspace state update at once without waiting
 * for it.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import com.calsatec.data.PreferencesManager
import com.calsatec.data.QuickVideoBatchWorker
import com.calsatec.data.RemoteVideoRelay
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Deletes a quick video history entry: hides its server tasks, cancels its running batches,
 * deletes the remote tasks in the background and removes the project locally.
 */
internal class QuickVideoDeleteAction(
    private val entry: QuickVideoHistoryEntry,
    private val prefsManager: PreferencesManager,
    private val repository: VideoProjectRepository,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val context: Context,
    private val runningQuickBatchIds: MutableState<Set<String>>,
    private val playingShot: MutableState<StoryboardShot?>,
    private val pendingDeleteHistory: MutableState<QuickVideoHistoryEntry?>,
) : () -> Unit {

    override fun invoke() {
                                                // The entry's own shot is handled even if the loaded
                                                // project no longer lists it.
                                                if (UnifiedAppApi.isTask(entry.shot.taskId)) { prefsManager.hideServerTask(entry.shot.taskId); prefsManager.markServerTaskDeletionPending(entry.shot.taskId) }
                                                val workspace = repository.load()
                                                // Only batches still queued or processing are
                                                // cancelled; other batches are left as they are.
                                                val batches = workspace.batches.filter { it.projectId == entry.projectId && it.status in setOf("queued", "processing") }
                                                // Gathers task ids from every shot in every episode
                                                // of the project, dropping blank ids and duplicates
                                                // so each task is handled once.
                                                val taskIds = workspace.projects.filter { it.id == entry.projectId }.flatMap { p -> p.episodes.flatMap { e -> e.shots } }.map { s -> s.taskId }
                                                    .filter { it.isNotBlank() }
                                                    .distinct()
                                                val serverTaskIds = taskIds.filter { UnifiedAppApi.isTask(it) }
                                                serverTaskIds.forEach { taskId ->
                                                    prefsManager.hideServerTask(taskId)
                                                    prefsManager.markServerTaskDeletionPending(taskId)
                                                }
                                                // Each batch's worker is cancelled by the unique
                                                // name that QuickVideoBatchWorker derives from the
                                                // batch id.
                                                batches.forEach { batch ->
                                                    WorkManager.getInstance(context).cancelUniqueWork(QuickVideoBatchWorker.uniqueWorkName(batch.id))
                                                }
                                                // 先乐观隐藏并取走待删任务；只有服务端终态后才从持久队列移除。
                                                CoroutineScope(Dispatchers.IO).launch {
                                                    // Each task has its own runCatching, so one failing
                                                    // call neither stops the rest nor reaches the
                                                    // caller.
                                                    taskIds.forEach { taskId ->
                                                        runCatching {
                                                            if (UnifiedAppApi.isTask(taskId)) {
                                                                UnifiedAppApi.deleteTask(prefsManager, taskId).getOrThrow()
                                                                // Reached only when deleteTask succeeds, since
                                                                // getOrThrow throws on failure; a failed task keeps
                                                                // its pending mark.
                                                                prefsManager.clearServerTaskDeletionPending(taskId)
                                                            } else {
                                                                // Ids not recognised as server tasks are cancelled
                                                                // through the relay and carry no pending mark.
                                                                RemoteVideoRelay.cancel(prefsManager, taskId)
                                                            }
                                                        }
                                                    }
                                                }
                                                batches.forEach { batch -> repository.cancelBatch(batch.id) }
                                                // Set subtraction drops the cancelled batch ids and
                                                // ignores any that were not running.
                                                runningQuickBatchIds.value = runningQuickBatchIds.value - batches.map { it.id }.toSet()
                                                // Playback stops only if the deleted entry's shot is
                                                // the one playing.
                                                if (playingShot.value?.id == entry.shot.id) playingShot.value = null
                                                // deleteProject returns the updated workspace, which
                                                // is handed to the caller.
                                                onWorkspaceChanged(repository.deleteProject(entry.projectId))
                                                // Cleared last, so the confirmation closes only
                                                // after all local steps have run.
                                                pendingDeleteHistory.value = null
    }
}
