/*
 * Composable menu content that emits one DropdownMenuItem per project, labeled by ProjectItemLabel
 * and wired to ProjectItemSelect. That handler updates the shared project and episode selections
 * and the showProjects flag.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoProject

private class ProjectMenuItems(
    private val projects: List<VideoProject>,
    private val selectedProjectId: MutableState<String>,
    private val selectedEpisodeId: MutableState<String>,
    private val showProjects: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // An empty project list produces an empty menu, and rows follow the list's order.
        for (project in projects) {
            DropdownMenuItem(
                text = ProjectItemLabel(project, selectedProjectId),
                onClick = ProjectItemSelect(project, selectedProjectId, selectedEpisodeId, showProjects),
            )
        }
    }
}
