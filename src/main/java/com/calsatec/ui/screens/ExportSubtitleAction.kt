/*
 * Starts a subtitle export by picking an .srt file name from the project and episode titles and
 * launching the create-document style launcher.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject

class ExportSubtitleAction(
    private val episode: DramaEpisode,
    private val exportSubtitleLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val project: VideoProject,
    private val pendingExportSubtitlePath: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The source path is stored before launching, so whatever handles the launcher's Uri
        // result can read it later.
        pendingExportSubtitlePath.value = episode.subtitlePath
        exportSubtitleLauncher.launch("${project.title}_${episode.title}.srt")
    }
}
