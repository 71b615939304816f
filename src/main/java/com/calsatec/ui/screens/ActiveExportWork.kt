package com.calsatec.ui.screens

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calsatec.model.VideoProject

// Returns the first unfinished export work of the episode, or null when none is running or the lookup fails.
internal fun activeExportWork(
    workManager: WorkManager,
    project: VideoProject,
    selectedEpisodeId: String
): WorkInfo? = runCatching {
    // get() blocks the caller; the work name ties exports to one project and episode.
    workManager.getWorkInfosForUniqueWork("drama_export_${project.id}_$selectedEpisodeId").get()
        .firstOrNull { !it.state.isFinished }
}.getOrNull()
