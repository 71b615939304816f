/*
 * Queues a one-time background export of one episode of a project and updates the screen's shared
 * Compose state. On invoke it hides the confirmation and marks the export as running. It then
 * builds a work request that needs a network connection and carries the project id, episode id and
 * output preset. The request is submitted as unique work, its id is stored so the screen can
 * follow that work, and a short toast tells the user.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.calsatec.data.ShortDramaExportWorker
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject

internal class ShortDramaExportEnqueueAction(
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val workManager: WorkManager,
    private val context: Context,
    private val showExportConfirmState: MutableState<Boolean>,
    private val localExportingState: MutableState<Boolean>,
    private val exportWorkIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showExportConfirmState.value = false
        localExportingState.value = true
        val request = OneTimeWorkRequestBuilder<ShortDramaExportWorker>()
            .setConstraints(
                Constraints.Builder()
                    // 仅在联网时执行导出任务
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(
                workDataOf(
                    "project_id" to project.id,
                    "episode_id" to episode.id,
                    "preset" to episode.outputPreset
                )
            )
            .build()
        // There is one name per project and episode, so REPLACE cancels any earlier export for the
        // same pair and keeps only this request.
        val uniqueName = "drama_export_${project.id}_${episode.id}"
        workManager.enqueueUniqueWork(
            uniqueName,
            ExistingWorkPolicy.REPLACE,
            request
        )
        exportWorkIdState.value = request.id.toString()
        Toast.makeText(context, "已加入后台导出队列，离开页面也会继续", Toast.LENGTH_SHORT).show()
    }

}
