/*
 * Forwards each merge progress update to the executor's persistProgress, with the export's
 * project, episode, callbacks and preset bound in.
 */
package com.calsatec.data

import com.calsatec.model.VideoWorkspace

internal class ExportProgressRelay(
    private val executor: VideoBatchExecutor,
    private val projectId: String,
    private val episodeId: String,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val onProgress: (Int, String) -> Unit,
    private val preset: String
) : (Int, String) -> Unit {
    /**
     * With merge progress 50, 50 * 0.14 = 7.0 truncates to 7, so 85 is persisted; 100 gives 92.
     */
    override fun invoke(progress: Int, message: String) {
        // Scales the merge progress into the 78..92 band of the overall export.
        executor.persistProgress(
            projectId = projectId,
            episodeId = episodeId,
            onWorkspaceChanged = onWorkspaceChanged,
            onProgress = onProgress,
            preset = preset,
            progress = 78 + (progress * 0.14f).toInt(),
            message = message
        )
    }
}
