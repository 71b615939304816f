/*
 * Renders one lazy-list item for an episode's export stage by wiring OutputExportCard callbacks to
 * repository updates and shared UI state. Preset changes and cancellation both rewrite the episode
 * through the repository and pass the returned workspace to onWorkspaceChanged. The log and export
 * callbacks only set shared flags to true.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.work.WorkManager
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

@Composable
internal fun LazyItemScope.ShortDramaOutputStageItem(episode: DramaEpisode, isExporting: Boolean, showLogs: MutableState<Boolean>, showExportConfirm: MutableState<Boolean>, repository: VideoProjectRepository, project: VideoProject, onWorkspaceChanged: (VideoWorkspace) -> Unit, workManager: WorkManager, exportWorkId: MutableState<String>, localExporting: MutableState<Boolean>) {
    OutputExportCard(episode = episode, isExporting = isExporting, onUpdatePreset = { preset ->
        val workspace =
            repository.updateEpisode(
                projectId = project.id,
                episodeId = episode.id,
                transform = SetEpisodePreset(preset))
        onWorkspaceChanged(workspace)
    }, onShowExportLogs = remember(showLogs) { { showLogs.value = true } }, onCancelExport = {
        workManager.cancelUniqueWork("drama_export_${project.id}_${episode.id}")
        val workspace = repository.updateEpisode(
            projectId = project.id,
            episodeId = episode.id,
            transform = {
                // Keep only the latest 100 log lines
                it.copy(
                    outputStatus = "cancelled",
                    outputProgress = 0,
                    outputMessage = "已取消后台导出，可重新开始",
                    outputLogLines = (it.outputLogLines + "用户取消后台导出").takeLast(100)
                )
            })
        onWorkspaceChanged(workspace)
        exportWorkId.value = ""
        localExporting.value = false
    }, onExport = remember(showExportConfirm) { { showExportConfirm.value = true } })
}
