package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tab 4 when the content config enables short drama: the drama workspace over the local project
 * repository.
 */
@Composable
fun ShortDramaScreen(prefsManager: PreferencesManager, enabled: Boolean) {
    val context = LocalContext.current
    val repository = remember { VideoProjectRepository(context) }
    val workspace = remember { mutableStateOf(VideoWorkspace()) }
    // The workspace file is read off the main thread once; every action publishes its own result.
    LaunchedEffect(repository) {
        workspace.value = withContext(Dispatchers.IO) { repository.load() }
    }
    if (!enabled) return
    ShortDramaWorkspaceV2(
        prefsManager = prefsManager,
        repository = repository,
        workspace = workspace.value,
        onWorkspaceChanged = { workspace.value = it }
    )
}

/**
 * Project selector, project and episode actions of the short-drama workspace.
 */
@Composable
internal fun ShortDramaWorkspaceV2(
    prefsManager: PreferencesManager,
    repository: VideoProjectRepository,
    workspace: VideoWorkspace,
    onWorkspaceChanged: (VideoWorkspace) -> Unit
) {
    val context = LocalContext.current
    val selectedProjectId = remember { mutableStateOf("") }
    val selectedEpisodeId = remember { mutableStateOf("") }
    val showCreateProject = remember { mutableStateOf(false) }
    val newProjectName = remember { mutableStateOf("") }
    val showEditProject = remember { mutableStateOf(false) }
    val showEditProjectDetails = remember { mutableStateOf(false) }
    val editedProjectName = remember { mutableStateOf("") }
    val confirmDeleteProject = remember { mutableStateOf(false) }
    val showProjectMenu = remember { mutableStateOf(false) }
    val runningBatchIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val mergingBatchIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedBatchIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isMergingSelectedBatches = remember { mutableStateOf(false) }
    val isMergingEpisode = remember { mutableStateOf(false) }
    val playingShot: MutableState<StoryboardShot?> = remember { mutableStateOf(null) }
    val revealedDeleteItemKey: MutableState<String?> = remember { mutableStateOf(null) }

    val dramaProjects = workspace.projects.filter { it.projectType == "drama" }
    val project = dramaProjects.firstOrNull { it.id == selectedProjectId.value } ?: dramaProjects.firstOrNull()
    // A missing or deleted selection falls back to the first drama project and its first episode.
    LaunchedEffect(project?.id) {
        if (project != null && project.id != selectedProjectId.value) {
            selectedProjectId.value = project.id
            editedProjectName.value = project.title
        }
    }
    val episode = project?.episodes?.firstOrNull { it.id == selectedEpisodeId.value } ?: project?.episodes?.firstOrNull()

    Box(modifier = Modifier.fillMaxSize().background(darkBackground2)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text("短剧工作台", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (project != null) {
                        IconButton(onClick = { showEditProjectDetails.value = true }) {
                            ShortDramaWorkspaceV2Lambda62.Content()
                        }
                        IconButton(onClick = { confirmDeleteProject.value = true }) {
                            ComposableSingletonsShortDramaWorkspaceV2Kt2.lambda2()
                        }
                    }
                }
            }
            item {
                ShortDramaWorkspaceItem(
                    project = project,
                    showCreateProject = showCreateProject,
                    dramaProjects = dramaProjects,
                    selectedProjectId = selectedProjectId,
                    editedProjectName = editedProjectName,
                    showEditProject = showEditProject,
                    workspace = workspace,
                    context = context,
                    runningBatchIds = runningBatchIds,
                    mergingBatchIds = mergingBatchIds,
                    isMergingSelectedBatches = isMergingSelectedBatches,
                    isMergingEpisode = isMergingEpisode,
                    confirmDeleteProject = confirmDeleteProject,
                    showProjectMenu = showProjectMenu
                )
            }
            if (project == null) {
                item {
                    OutlinedButton(onClick = ShortDramaShowCreateProjectAction(showCreateProject), modifier = Modifier.fillMaxWidth()) {
                        Text("新建项目")
                    }
                }
            } else {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text("剧集", color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = ShortDramaWorkspaceAddEpisode(repository, project, onWorkspaceChanged, selectedEpisodeId)) {
                            Text("新增剧集", fontSize = 12.sp)
                        }
                    }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(project.episodes, key = { it.id }) { item ->
                            FilterChip(
                                selected = item.id == episode?.id,
                                onClick = ShortDramaWorkspaceSelectEpisode(item, selectedEpisodeId),
                                label = { Text(item.title, fontSize = 12.sp) }
                            )
                        }
                    }
                }
            }
        }
    }

    if (showCreateProject.value) {
        AlertDialog(
            onDismissRequest = ShortDramaWorkspaceDismissCreateProject(showCreateProject),
            title = { Text("新建短剧项目") },
            text = { ShortDramaWorkspaceNewNameField(newProjectName)() },
            confirmButton = {
                TextButton(onClick = ShortDramaWorkspaceCreateProject(repository, onWorkspaceChanged, newProjectName, selectedProjectId, selectedEpisodeId, showCreateProject)) {
                    Text("创建")
                }
            },
            dismissButton = {
                TextButton(onClick = ShortDramaWorkspaceDismissCreateProject(showCreateProject), content = ComposableSingletonsShortDramaWorkspaceV2Kt15.lambda15)
            }
        )
    }
    if (showEditProject.value && project != null) {
        AlertDialog(
            onDismissRequest = ShortDramaWorkspaceDismissEditProject(showEditProject),
            title = { Text("重命名当前项目") },
            text = { ShortDramaWorkspaceEditedNameField(editedProjectName)() },
            confirmButton = {
                TextButton(onClick = ShortDramaWorkspaceRenameProjectAction(project, onWorkspaceChanged, repository, editedProjectName, showEditProject)) {
                    Text("保存")
                }
            },
            dismissButton = {
                TextButton(onClick = ShortDramaWorkspaceDismissEditProject(showEditProject), content = ComposableSingletonsShortDramaWorkspaceV2Kt18.lambda18)
            }
        )
    }
    if (showEditProjectDetails.value && project != null) {
        EditDramaProjectDialog(
            project = project,
            onDismiss = { showEditProjectDetails.value = false },
            onConfirm = { edited ->
                onWorkspaceChanged(repository.upsertProject(edited))
                showEditProjectDetails.value = false
            }
        )
    }
    if (confirmDeleteProject.value && project != null) {
        AlertDialog(
            onDismissRequest = ShortDramaWorkspaceDismissDeleteProject(confirmDeleteProject),
            title = { Text("删除当前项目") },
            text = { Text("删除「${project.title}」及其剧集、镜头和本地生成文件？", color = textSecondary) },
            confirmButton = {
                TextButton(
                    onClick = ShortDramaWorkspaceDeleteProject(project, repository, onWorkspaceChanged, confirmDeleteProject, playingShot, selectedBatchIds, revealedDeleteItemKey, selectedProjectId, selectedEpisodeId),
                    content = ComposableSingletonsShortDramaWorkspaceV2Kt20.lambda20
                )
            },
            dismissButton = {
                TextButton(onClick = ShortDramaWorkspaceDismissDeleteProject(confirmDeleteProject), content = ComposableSingletonsShortDramaWorkspaceV2Kt15.lambda15)
            }
        )
    }
}

/**
 * The project's settings; blank or unreadable numbers are settled by EditDramaProjectConfirm.
 */
@Composable
private fun EditDramaProjectDialog(project: VideoProject, onDismiss: () -> Unit, onConfirm: (VideoProject) -> Unit) {
    val title = remember(project.id) { mutableStateOf(project.title) }
    val description = remember(project.id) { mutableStateOf(project.description) }
    val platform = remember(project.id) { mutableStateOf(project.targetPlatform) }
    val genre = remember(project.id) { mutableStateOf(project.genre) }
    val audience = remember(project.id) { mutableStateOf(project.targetAudience) }
    val style = remember(project.id) { mutableStateOf(project.stylePrompt) }
    val duration = remember(project.id) { mutableStateOf(project.targetEpisodeDurationSeconds.toString()) }
    val budget = remember(project.id) { mutableStateOf(project.budgetLimit.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑项目") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                listOf(
                    "项目名称" to title, "项目简介" to description, "目标平台" to platform, "题材" to genre,
                    "目标受众" to audience, "风格提示词" to style, "单集时长（秒）" to duration, "预算上限" to budget
                ).forEach { (label, state) ->
                    OutlinedTextField(
                        value = state.value,
                        onValueChange = { state.value = it },
                        label = { Text(label) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = videoFieldColors()
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = EditDramaProjectConfirm(onConfirm, project, title, description, platform, genre, audience, style, duration, budget)) {
                Text("保存")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsShortDramaWorkspaceV2Kt15.lambda15) }
    )
}
