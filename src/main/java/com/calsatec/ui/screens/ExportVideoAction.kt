/*
 * Starts a video export by opening the launcher with an .mp4 name built from project and episode
 * titles.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject

class ExportVideoAction(
    private val episode: DramaEpisode,
    private val exportVideoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val project: VideoProject,
    private val pendingExportPath: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // This must be set before launch so the result handler knows which file to write to the
        // chosen Uri.
        pendingExportPath.value = episode.finalOutputPath
        exportVideoLauncher.launch("${project.title}_${episode.title}.mp4")
    }
}
