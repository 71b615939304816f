/*
 * Composable label for one project row that shows its title on one ellipsized line. The title is
 * drawn in accentGreen when the project id equals the selected id, and in textPrimary otherwise.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.calsatec.model.VideoProject
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.textPrimary

internal class ProjectItemLabel(
    private val project: VideoProject,
    private val selectedProjectId: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The currently selected project is highlighted.
        Text(
            text = project.title,
            color = if (project.id == selectedProjectId.value) accentGreen else textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
