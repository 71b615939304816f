/*
 * Renders a rounded card that shows the current project's title and opens a dropdown for creating,
 * choosing, renaming or deleting short-drama projects. The caller owns all state as MutableState
 * holders; this composable reads them for display, and passes them to menu handlers built by
 * helpers such as OpenProjectMenu, SelectProjectFromMenu and DeleteProjectFromMenu. Choosing a
 * different project clears the batch and merge progress holders before the selection handler runs.
 * Rename and delete entries appear only when selectedProjectId equals the id of a listed project.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/**
 * Project selector at the top of the short-drama workspace.
 */

@Composable
internal fun LazyItemScope.ShortDramaWorkspaceItem(
  project: com.calsatec.model.VideoProject?,
  showCreateProject: MutableState<Boolean>,
  dramaProjects: List<com.calsatec.model.VideoProject>,
  selectedProjectId: MutableState<String>,
  editedProjectName: MutableState<String>,
  showEditProject: MutableState<Boolean>,
  workspace: com.calsatec.model.VideoWorkspace,
  context: Context,
  runningBatchIds: MutableState<Set<String>>,
  mergingBatchIds: MutableState<Set<String>>,
  isMergingSelectedBatches: MutableState<Boolean>,
  isMergingEpisode: MutableState<Boolean>,
  confirmDeleteProject: MutableState<Boolean>,
  showProjectMenu: MutableState<Boolean>
) {
        // BoxWithConstraints exposes maxWidth, which the dropdown below uses so the menu is as
        // wide as this card.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // A single shape instance is shared by clip and border, so the background and the
            // outline have matching corners.
            val projectSelectorShape = RoundedCornerShape(12.dp)
            // Modifier order matters here: clip comes before clickable so the ripple stays inside
            // the rounded corners, and padding comes after clickable so the padded edge is part of
            // the touch area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(projectSelectorShape)
                    .background(cardBackground)
                    .border(1.dp, cardBorder, projectSelectorShape)
                    .clickable(onClick = OpenProjectMenu(showProjectMenu))
                    .padding(start = 14.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width the 24dp arrow leaves over, so a
                // long title is ellipsized instead of pushing the arrow out.
                Column(modifier = Modifier.weight(1f)) {
                    Text("当前短剧项目", color = textTertiary, fontSize = 10.sp)
                    // A null project shows the placeholder line in place of a title, and the card
                    // stays clickable either way.
                    Text(
                        text = project?.title ?: "尚未创建项目",
                        color = textPrimary,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Icon(Icons.Default.ArrowDropDown, contentDescription = "选择项目", tint = textSecondary, modifier = Modifier.size(24.dp))
            }
            // The menu is open exactly while showProjectMenu.value is true, and an outside tap
            // goes to the CloseProjectMenu handler.
            DropdownMenu(
                expanded = showProjectMenu.value,
                onDismissRequest = CloseProjectMenu(showProjectMenu),
                modifier = Modifier.width(maxWidth).background(darkBackground2)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("项目", color = textSecondary, fontSize = 11.sp, modifier = Modifier.weight(1f))
                    // The header button and the empty-list item both use CreateProjectFromMenu
                    // with the same two holders, so both routes to creating a project behave the
                    // same.
                    OutlinedButton(onClick = CreateProjectFromMenu(showProjectMenu, showCreateProject), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 3.dp)) {
                        Icon(Icons.Default.Add, contentDescription = "新建项目", modifier = Modifier.size(14.dp))
                    }
                }
                // With no projects, only this prompt is listed and the rename and delete entries
                // are skipped, because they sit in the else branch.
                if (dramaProjects.isEmpty()) {
                    DropdownMenuItem(
                        text = { Text("暂无项目，点击新建创建第一个短剧项目", color = textSecondary, fontSize = 12.sp) },
                        onClick = CreateProjectFromMenu(showProjectMenu, showCreateProject)
                    )
                } else {
                    // Items are listed in the order of dramaProjects. Every click sets the edited
                    // name to that item's title and clears the edit flag, whether or not the
                    // selection changes.
                    dramaProjects.forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    Text(
                                        item.title,
                                        color = textPrimary,
                                        fontSize = 13.sp,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // Only an item whose id equals selectedProjectId gets the
                                    // check mark. If the stored id matches no listed project, none
                                    // is marked.
                                    if (item.id == selectedProjectId.value) {
                                        Icon(Icons.Default.Check, contentDescription = null, tint = textPrimary, modifier = Modifier.size(16.dp))
                                    }
                                }
                            },
                            onClick = {
                                editedProjectName.value = item.title
                                showEditProject.value = false
                                // Batch and merge progress belongs to the previously selected project
                                if (item.id != selectedProjectId.value) {
                                    // Clicking the project that is already selected skips these
                                    // four resets, so its running and merging state is kept.
                                    runningBatchIds.value = emptySet()
                                    mergingBatchIds.value = emptySet()
                                    isMergingSelectedBatches.value = false
                                    isMergingEpisode.value = false
                                }
                                SelectProjectFromMenu(item, selectedProjectId, showProjectMenu)()
                            }
                        )
                    }
                    // firstOrNull takes the first project with a matching id, so rename and delete
                    // act on that one if ids repeat. If nothing matches, both entries are left
                    // out.
                    dramaProjects.firstOrNull { it.id == selectedProjectId.value }?.let { current ->
                        DropdownMenuItem(
                            text = { Text("重命名当前项目", color = textPrimary, fontSize = 13.sp) },
                            onClick = EditProjectNameFromMenu(current, editedProjectName, showProjectMenu, showEditProject)
                        )
                        // Delete here only raises the confirmation flag, and not while a task of
                        // the project runs or merges; nothing is removed by this click.
                        DropdownMenuItem(
                            text = { Text("删除当前项目", color = MaterialTheme.colorScheme.error, fontSize = 13.sp) },
                            onClick = DeleteProjectFromMenu(workspace, context, current, runningBatchIds, mergingBatchIds, isMergingSelectedBatches, isMergingEpisode, showProjectMenu, confirmDeleteProject)
                        )
                    }
                }
            }
        }
}
