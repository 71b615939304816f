/*
 * Menu callback for deleting the given project: it checks the workspace's batches and shared task
 * states, always clears the menu flag, then either shows a toast or sets the delete-confirmation
 * flag.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class DeleteProjectFromMenu(
    private val workspace: VideoWorkspace,
    private val context: Context,
    private val item: VideoProject,
    private val runningBatchIds: MutableState<Set<String>>,
    private val mergingBatchIds: MutableState<Set<String>>,
    private val isMergingSelectedBatches: MutableState<Boolean>,
    private val isMergingEpisode: MutableState<Boolean>,
    private val showProjectMenu: MutableState<Boolean>,
    private val confirmDeleteProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Deletion is refused while any of the project's batches is running or merging, or any merge is in progress.
        val projectBatchIds = workspace.batches.filter { it.projectId == item.id }.map { it.id }.toSet()
        // Example: batches b1 and b2 belong to the project and b2 is in the running set, so this
        // is true.
        val hasActiveProjectTask = projectBatchIds.any { it in getRunningBatchIds(runningBatchIds) || it in getMergingBatchIds(mergingBatchIds) } ||
            getIsMergingSelectedBatches(isMergingSelectedBatches) ||
            getIsMergingEpisode(isMergingEpisode)
        // Cleared before branching, so the menu flag ends false in both outcomes.
        setShowProjectMenu(showProjectMenu, false)
        if (hasActiveProjectTask) {
            // Toast text says the project still has tasks being processed and to delete after they
            // finish.
            Toast.makeText(context, "当前项目仍有任务正在处理，请完成后再删除", Toast.LENGTH_SHORT).show()
        } else {
            setConfirmDeleteProject(confirmDeleteProject, true)
        }
    }
}
