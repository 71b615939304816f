/*
 * Builds the short-drama workspace screen. ShortDramaScreen loads the VideoWorkspace from the
 * repository off the main thread and hands it down. ShortDramaWorkspaceV2 then renders the
 * selected drama project and episode as one lazy list, divided into the stages of
 * dramaWorkspaceStages, and after the list it composes the dialogs those stages open. Every edit
 * is a repository call that returns the whole updated workspace, and onWorkspaceChanged makes that
 * the state passed back down. Three polling loops re-read the workspace file every 1.5 seconds
 * while voicing, video batches or an export run as background work. The functions below the screen
 * compute stage progress, start script analysis, save and apply analysis drafts, import library
 * images and show small dialogs.
 */
package com.calsatec.ui.screens

import android.net.Uri
import android.widget.VideoView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.work.WorkManager
import com.calsatec.data.AudioGenerationProtocol
import com.calsatec.data.SubtitleEngine
import com.calsatec.data.StoryboardVideoParameterSupportResolver
import com.calsatec.model.VideoAudioMode
import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.EpisodeOutputPreset
import com.calsatec.model.EpisodeOutputVersion
import com.calsatec.model.EpisodeTimelineClip
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.calsatec.data.ProjectAssetMatch
import com.calsatec.data.ProjectAssetMatcher
import com.calsatec.data.StoryboardAnalysis
import com.calsatec.data.StoryboardAnalyzer
import com.calsatec.data.VideoBatchExecutor
import com.calsatec.model.DramaAnalysisDraft
import com.calsatec.model.DramaAnalysisPromptTemplate
import com.calsatec.model.DramaCharacter
import com.calsatec.model.DramaEpisode
import com.calsatec.model.DramaScriptVersion
import com.calsatec.model.ProjectAsset
import com.calsatec.model.ProjectAssetCategory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
    // Remembered, so one repository serves the whole composition; the load effect is keyed on this
    // instance, so the file is read once when the screen enters composition rather than on each
    // recomposition.
    val repository = remember { VideoProjectRepository(context) }
    val workspace = remember { mutableStateOf(VideoWorkspace()) }
    // The workspace file is read off the main thread once; every action publishes its own result.
    LaunchedEffect(repository) {
        // Until this returns, workspace holds an empty VideoWorkspace(), so the child finds no
        // drama project and shows the create button; the loaded result then replaces that state in
        // one assignment.
        workspace.value = withContext(Dispatchers.IO) { repository.load() }
    }
    // The load is started above this check, so a disabled screen still reads the workspace file
    // but composes nothing else.
    if (!enabled) return
    // The child never keeps its own copy of the workspace: each repository call it makes returns
    // the full updated VideoWorkspace, and onWorkspaceChanged turns that into the state passed
    // back down here.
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
    // Starts blank; the effect below fills it with the resolved project's id, and an id that names
    // no drama project is treated exactly like blank by the project lookup.
    val selectedProjectId = remember { mutableStateOf("") }
    // No effect fills this in: while it is blank or names an episode the project no longer has,
    // the lookup below uses the project's first episode.
    val selectedEpisodeId = remember { mutableStateOf("") }
    val showCreateProject = remember { mutableStateOf(false) }
    val newProjectName = remember { mutableStateOf("") }
    val showEditProject = remember { mutableStateOf(false) }
    val showEditProjectDetails = remember { mutableStateOf(false) }
    val editedProjectName = remember { mutableStateOf("") }
    val confirmDeleteProject = remember { mutableStateOf(false) }
    val showProjectMenu = remember { mutableStateOf(false) }
    // Ids of batches queued from this screen; the batch poll watches them and removes each one
    // once the loader stops returning it as active. Every update assigns a new set, so Compose
    // sees the change.
    val runningBatchIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val autoMerge = remember { mutableStateOf(false) }
    val shotSearch = remember(ShotSearchInitializer)
    // Read from preferences once per composition; single-shot and batch generation receive this
    // holder, and videoSupport below is rebuilt whenever its value changes.
    val currentVideoApi = remember { mutableStateOf(prefsManager.preferredMotionApi()) }
    // One executor for the composition, shared by single-shot generation, batch queueing and both
    // merge actions, so they all work through the same repository and preferences.
    val executor = remember { VideoBatchExecutor(context, repository, prefsManager) }
    val mergingBatchIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedBatchIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isMergingSelectedBatches = remember { mutableStateOf(false) }
    val isMergingEpisode = remember { mutableStateOf(false) }
    // Non-null opens VideoPreviewDialog on the shot's resultVideoPath at the end of this function;
    // the holder is also handed to the shot, batch and part rows and to project deletion.
    val playingShot: MutableState<StoryboardShot?> = remember { mutableStateOf(null) }
    val revealedDeleteItemKey: MutableState<String?> = remember { mutableStateOf(null) }
    val deletingEpisode = remember { mutableStateOf<DramaEpisode?>(null) }
    val pendingSingleVideoShot: MutableState<StoryboardShot?> = remember { mutableStateOf(null) }
    val batchFilter = remember(BatchFilterInitializer)
    val logsBatchId = remember { mutableStateOf<String?>(null) }
    val deletingBatchId = remember { mutableStateOf<String?>(null) }
    val confirmSyncProjectSettings = remember { mutableStateOf(false) }
    // Keyed on the selected video api, so switching models rebuilds the ratio, resolution and
    // duration chips of the storyboard stage from that model's support.
    val videoSupport = remember(currentVideoApi.value) { StoryboardVideoParameterSupportResolver.resolve(context, currentVideoApi.value) }

    // Only projects whose projectType is exactly "drama" are offered; any other project in the
    // same workspace is not listed by this screen.
    val dramaProjects = workspace.projects.filter { it.projectType == "drama" }
    // Example: a blank selectedProjectId, or the id of a project just deleted, matches nothing, so
    // the first drama project is shown; with no drama project at all, project is null and the
    // create button takes the place of the stages.
    val project = dramaProjects.firstOrNull { it.id == selectedProjectId.value } ?: dramaProjects.firstOrNull()
    // A missing or deleted selection falls back to the first drama project and its first episode.
    LaunchedEffect(project?.id) {
        // Keyed on the resolved project's id and written only when it differs from the stored
        // selection, so the fallback choice is stored once and the rename field starts from that
        // project's title.
        if (project != null && project.id != selectedProjectId.value) {
            selectedProjectId.value = project.id
            editedProjectName.value = project.title
        }
    }
    // Same fallback for episodes: a blank or stale selectedEpisodeId resolves to the first
    // episode, and a project without episodes leaves episode null, which shows the episode toolbar
    // and hides every stage.
    val episode = project?.episodes?.firstOrNull { it.id == selectedEpisodeId.value } ?: project?.episodes?.firstOrNull()

    val scope = rememberCoroutineScope()
    // Remembered without a key, so the open stage stays the same when the user switches project or
    // episode.
    val selectedStageId = remember { mutableStateOf(DramaWorkspaceStageId.OVERVIEW) }
    // Recomputed from the current episode on every recomposition; the stage chips and the overview
    // both read this one list.
    val stageProgress = if (episode != null) dramaStageProgress(episode) else emptyList()
    // Script stage: the text being edited, the analysis run and its preview, saved prompts and drafts.
    val scriptText = remember(episode?.id) { mutableStateOf(episode?.script.orEmpty()) }
    val scriptHasFocus = remember { mutableStateOf(false) }
    val scriptBringIntoViewRequester = remember { BringIntoViewRequester() }
    val isAnalyzing = remember { mutableStateOf(false) }
    val analysisMessage = remember { mutableStateOf("") }
    val analysisPreview = remember { mutableStateOf<DramaScriptAnalysisPreview?>(null) }
    // Loaded once; every later change goes through savePromptTemplates, which stores the list and
    // reloads this holder from preferences, so it mirrors what was saved.
    val promptTemplates = remember { mutableStateOf(prefsManager.getDramaAnalysisPromptTemplates()) }
    val showPromptPicker = remember { mutableStateOf(false) }
    val editingPromptTemplate = remember { mutableStateOf<DramaAnalysisPromptTemplate?>(null) }
    val deletingPromptTemplate = remember { mutableStateOf<DramaAnalysisPromptTemplate?>(null) }
    val showVersions = remember { mutableStateOf(false) }
    val deletingAnalysisDraft = remember { mutableStateOf<DramaAnalysisDraft?>(null) }
    // Assets stage: characters and project assets, their editors, and matching them to shots.
    val selectedAssetCategory = remember { mutableStateOf(ProjectAssetCategory.PERSON) }
    val showCharacterEditor = remember { mutableStateOf(false) }
    val editingCharacter = remember { mutableStateOf<DramaCharacter?>(null) }
    val characterName = remember { mutableStateOf("") }
    val characterVoiceId = remember { mutableStateOf("") }
    val showVoicePicker = remember { mutableStateOf(false) }
    val confirmDeleteCharacter = remember { mutableStateOf<DramaCharacter?>(null) }
    val showProjectAssetEditor = remember { mutableStateOf(false) }
    val editingProjectAsset = remember { mutableStateOf<ProjectAsset?>(null) }
    val projectAssetCategory = remember { mutableStateOf(ProjectAssetCategory.SCENE) }
    val confirmDeleteProjectAssetId = remember { mutableStateOf<String?>(null) }
    // Id of the character or project asset the next picked images belong to: the asset library
    // sets it just before launching the image picker, and the picker result reads and clears it.
    val pendingImageTargetId = remember { mutableStateOf<String?>(null) }
    val assetPreview = remember { mutableStateOf<DramaAssetPreview?>(null) }
    val assetSearchQuery = remember { mutableStateOf("") }
    val pendingMatchEpisode = remember { mutableStateOf<DramaEpisode?>(null) }
    val pendingAssetMatches = remember { mutableStateOf<List<ProjectAssetMatch>>(emptyList()) }
    val selectedAssetMatchKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val matchTriggeredByAnalysis = remember { mutableStateOf(false) }
    // GetMultipleContents delivers an empty list when the pick is cancelled, so nothing is
    // imported, and the target id is cleared in every case so a later pick cannot reuse it.
    val libraryImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val targetId = pendingImageTargetId.value
        pendingImageTargetId.value = null
        if (project != null && targetId != null && uris.isNotEmpty()) {
            onWorkspaceChanged(importLibraryImages(repository, project.id, targetId, uris))
        }
    }
    // Audio stage: the audio model and its voices, the line being edited, deleted or previewed,
    // the shots and lines being voiced, and the music and sound-effect pickers.
    val workManager = remember { WorkManager.getInstance(context) }
    // May be null; voices then becomes an empty list, the voice picker is left with its typed
    // voice_id field, and the request preview has no request to build. It is read again on each
    // stage change.
    val currentAudioApi = remember { mutableStateOf(prefsManager.getCurrentAudioApi()) }
    val voices = currentAudioApi.value?.voicePresets.orEmpty()
    val voiceTarget = remember { mutableStateOf<VoiceTarget?>(null) }
    val editingLineTarget = remember { mutableStateOf<EditLineTarget?>(null) }
    val deletingLineTarget = remember { mutableStateOf<DeleteLineTarget?>(null) }
    val requestPreviewShotId = remember { mutableStateOf<String?>(null) }
    // Shots and speech lines whose audio is being produced by background work; the voicing poll
    // removes ids as the worker finishes them, and it keeps polling while either set is non-empty.
    val generatingShotIds = remember { mutableStateOf<Set<String>?>(emptySet()) }
    val generatingLineIds = remember { mutableStateOf<Set<String>?>(emptySet()) }
    val audioMessage = remember { mutableStateOf("") }
    val pendingSoundEffectShotId = remember { mutableStateOf<String?>(null) }
    // The picked file is imported as "bgm" and written to the current episode through
    // ShortDramaWorkspaceBgmAudioUpdate; a cancelled pick gives a null uri, so nothing is imported
    // or written.
    val bgmPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val imported = uri?.let { repository.importProjectAudio(it, "bgm") }
        if (project != null && episode != null && imported != null) {
            onWorkspaceChanged(repository.updateEpisode(project.id, episode.id, ShortDramaWorkspaceBgmAudioUpdate(imported)))
        }
    }
    // As with the image picker, the target shot id is read and cleared first; the imported pair's
    // first and second values become that shot's sound effect only when project, episode, shot and
    // file are all present.
    val soundEffectPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val shotId = pendingSoundEffectShotId.value
        pendingSoundEffectShotId.value = null
        val imported = uri?.let { repository.importProjectAudio(it, "sfx") }
        if (project != null && episode != null && shotId != null && imported != null) {
            onWorkspaceChanged(repository.setShotSoundEffect(project.id, episode.id, shotId, imported.first, imported.second))
        }
    }
    // The audio worker stores its results in the workspace file: it is read again until no shot
    // being voiced is still generating.
    val isVoicing = generatingShotIds.value.orEmpty().isNotEmpty() || generatingLineIds.value.orEmpty().isNotEmpty()
    // Keyed on isVoicing, so the loop starts when the first shot or line begins voicing and is not
    // restarted while work continues; the loop reads both holders afresh on each pass, so ids
    // added meanwhile are watched too.
    LaunchedEffect(isVoicing) {
        while (generatingShotIds.value.orEmpty().isNotEmpty() || generatingLineIds.value.orEmpty().isNotEmpty()) {
            delay(1500)
            // The whole file is read on the IO dispatcher each pass, because the worker writes its
            // results there and not to this state.
            val loaded = withContext(Dispatchers.IO) { repository.load() }
            // A shot counts as done once its audioStatus is anything but "generating"; the search
            // spans every project and episode, and every speech line of a done shot counts as
            // done.
            val done = loaded.projects.flatMap { it.episodes }.flatMap { it.shots }.filter { it.audioStatus != "generating" }
            val doneShotIds = done.map { it.id }.toSet()
            val doneLineIds = done.flatMap { shot -> shot.speechLines.map { it.id } }.toSet()
            // The workspace is published only when some watched id finished. Example: watching
            // shots {a, b}, the file shows a done and b still generating, so the loaded workspace
            // is published and the set becomes {b}; the loop ends when both sets are empty.
            if (generatingShotIds.value.orEmpty().any { it in doneShotIds } || generatingLineIds.value.orEmpty().any { it in doneLineIds }) {
                onWorkspaceChanged(loaded)
                generatingShotIds.value = generatingShotIds.value.orEmpty() - doneShotIds
                generatingLineIds.value = generatingLineIds.value.orEmpty() - doneLineIds
            }
        }
    }
    // The batch worker stores its results there too: the workspace is read again once the work of a
    // batch queued here ends.
    LaunchedEffect(runningBatchIds.value.isNotEmpty(), project?.id) {
        // The effect restarts when the set turns empty or non-empty or the project changes, and
        // this loop runs only while there is a project and something to watch.
        while (project != null && runningBatchIds.value.isNotEmpty()) {
            // The watched set is captured before the delay, so a batch added during the wait is
            // not counted as ended by the subtraction below and stays in runningBatchIds for the
            // next pass.
            val watched = runningBatchIds.value
            delay(1500)
            // Ended batches are the watched ids that ActiveBatchIdsLoader no longer returns for
            // the project. Example: watching {x, y} with only y still active gives ended {x}; the
            // workspace is reloaded once and x leaves the set.
            val ended = watched - withContext(Dispatchers.IO) { ActiveBatchIdsLoader(workManager, project).load() }
            if (ended.isNotEmpty()) {
                onWorkspaceChanged(withContext(Dispatchers.IO) { repository.load() })
                runningBatchIds.value = runningBatchIds.value - ended
            }
        }
    }
    // Output stage: the episode menu, the merge, the background export, subtitles and versions.
    val episodeMenuExpanded = remember { mutableStateOf(false) }
    // Shared by both merge actions; it is shown under the batch merge row in the storyboard stage
    // and under the merge buttons in the output stage.
    val mergeMessage = remember { mutableStateOf("") }
    val showExportConfirm = remember { mutableStateOf(false) }
    val showExportLogs = remember { mutableStateOf(false) }
    // Holds the id of the export work being tracked; the export poll restarts whenever it changes.
    val exportWorkId = remember(ShortDramaExportWorkIdInitializer)
    // Keyed on project and episode ids, so switching episodes re-evaluates activeExportWork for
    // the new episode instead of carrying over the previous flag.
    val localExporting = remember(project?.id, episode?.id) {
        mutableStateOf(project != null && episode != null && activeExportWork(workManager, project, episode.id) != null)
    }
    val previewVersion = remember { mutableStateOf<EpisodeOutputVersion?>(null) }
    val deletingVersionId = remember { mutableStateOf<String?>(null) }
    val pendingExportSubtitlePath = remember { mutableStateOf<String?>(null) }
    // CreateDocument with the SubRip mime type lets the user choose where the subtitle file goes;
    // the source path is stored in pendingExportSubtitlePath before the launch.
    val exportSubtitleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/x-subrip")) { uri ->
        val path = pendingExportSubtitlePath.value
        pendingExportSubtitlePath.value = null
        // The path is cleared before the check, so a cancelled save (null uri) just drops it; the
        // copy runs in the screen's coroutine scope.
        if (uri != null && !path.isNullOrBlank()) scope.launch { shortDramaWorkspaceExportSubtitle(context, uri, path) }
    }
    // The export worker reports on the episode; it is read again until the tracked work ends.
    LaunchedEffect(exportWorkId.value) {
        // A blank id means nothing is tracked and the loop body never runs; a new id cancels the
        // previous loop because the effect is keyed on it.
        val id = exportWorkId.value
        while (id.isNotBlank()) {
            delay(1500)
            // getWorkInfoById returns a future whose get() blocks, hence the IO dispatcher; a
            // malformed id or a failed lookup becomes null through runCatching.
            val info = withContext(Dispatchers.IO) { runCatching { workManager.getWorkInfoById(UUID.fromString(id)).get() }.getOrNull() }
            // The workspace is reloaded on every pass, the last one included, so the episode's
            // final export status and logs are published before polling stops.
            onWorkspaceChanged(withContext(Dispatchers.IO) { repository.load() })
            // A null info or a finished state (succeeded, failed or cancelled) clears the local
            // exporting flag and ends the loop.
            if (info == null || info.state.isFinished) {
                localExporting.value = false
                break
            }
        }
    }
    // Re-reads the audio api each time the stage changes, so a model chosen elsewhere takes effect
    // on the next stage switch.
    LaunchedEffect(selectedStageId.value) { currentAudioApi.value = prefsManager.getCurrentAudioApi() }
    // Typed script text is kept on the episode once typing pauses.
    LaunchedEffect(scriptText.value) {
        // Keyed on the text: each keystroke cancels the previous run during its delay, so the
        // script is saved only after 600 ms without a change. Example: three characters typed 200
        // ms apart cause one save, 600 ms after the last. Text equal to the stored script is never
        // written.
        if (project != null && episode != null && scriptText.value != episode.script) {
            delay(600)
            onWorkspaceChanged(repository.updateEpisode(project.id, episode.id) { it.copy(script = scriptText.value) })
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(darkBackground2)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text("短剧工作台", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (project != null) {
                        // Opens EditDramaProjectDialog for the full project settings; the button
                        // beside it opens the project deletion confirmation.
                        IconButton(onClick = { showEditProjectDetails.value = true }) {
                            EditProjectIcon.Content()
                        }
                        IconButton(onClick = { confirmDeleteProject.value = true }) {
                            DeleteProjectIcon.Content()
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
            // With no drama project, only the create button follows the project selector.
            if (project == null) {
                item {
                    OutlinedButton(onClick = ShortDramaShowCreateProjectAction(showCreateProject), modifier = Modifier.fillMaxWidth()) {
                        Text("新建项目")
                    }
                }
            } else {
                item {
                    Text("剧集", color = textSecondary, fontSize = 12.sp)
                    if (episode != null) {
                        // With an episode the episode row is shown, otherwise the episode toolbar;
                        // both get a callback that writes selectedEpisodeId.
                        EpisodeRowItem(project, episode, episode.id, { selectedEpisodeId.value = it }, repository, onWorkspaceChanged, deletingEpisode).invoke(this)
                    } else {
                        EpisodeToolbar(repository, project, { selectedEpisodeId.value = it }, onWorkspaceChanged)
                    }
                }
                if (episode != null) {
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Stage chips are keyed through DramaStageKeySelector over
                            // dramaWorkspaceStages; tapping one writes selectedStageId, which
                            // picks the branch of the when below.
                            items(dramaWorkspaceStages.size, key = DramaStageKeySelector(DramaStageIdSelector, dramaWorkspaceStages), contentType = DramaStageContentTypeSelector({ null }, dramaWorkspaceStages)) { index ->
                                DramaStageItemContent(dramaWorkspaceStages, selectedStageId.value, stageProgress) { selectedStageId.value = it }.invoke(this, index)
                            }
                        }
                    }
                    when (selectedStageId.value) {
                        DramaWorkspaceStageId.OVERVIEW -> item {
                            // The overview reads the same progress list and can jump to another
                            // stage through the callback.
                            DramaOverviewStageItem(stageProgress) { selectedStageId.value = it }.invoke(this)
                        }
                        DramaWorkspaceStageId.SCRIPT -> {
                            item { ScriptCardItem(scriptBringIntoViewRequester, scriptHasFocus, scriptText).invoke(this) }
                            item {
                                // Analysis starts from this row; startAnalysis reports through
                                // isAnalyzing, analysisMessage and analysisPreview, which drive
                                // the status row and the preview dialog.
                                DramaScriptStageActionRow(showPromptPicker, scriptText, isAnalyzing, episode, scope, prefsManager, project, analysisMessage, analysisPreview, promptTemplates).invoke(this)
                            }
                            // The status row shows while analysing and stays afterwards as long as
                            // a message is left.
                            if (isAnalyzing.value || analysisMessage.value.isNotBlank()) {
                                item { DramaScriptStageAnalysisStatusRow(isAnalyzing, analysisMessage).invoke(this) }
                            }
                            item { DramaScriptEpisodeItem(episode, showVersions) }
                            if (episode.analysisDrafts.isNotEmpty()) {
                                item(content = SavedAnalysisDraftsHeader.Content)
                                // Draft rows are keyed by draft id, so deleting or reordering
                                // drafts keeps each row's state with its own draft.
                                items(episode.analysisDrafts.size, key = { episode.analysisDrafts[it].id }) { index ->
                                    DramaScriptItemContent(episode.analysisDrafts, index, episode, analysisPreview, repository, project, onWorkspaceChanged, analysisMessage, deletingAnalysisDraft)
                                }
                            }
                        }
                        DramaWorkspaceStageId.STORYBOARD -> {
                            item { Text("分镜 ${episode.shots.size} 个", color = textSecondary, fontSize = 12.sp) }
                            // Each of the four chips gets the episode, project, repository and
                            // onWorkspaceChanged, so whatever it does to the shots is published
                            // through the same callback.
                            item { LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) { item { with(SelectAllChipItem(episode, project, onWorkspaceChanged, repository)) { Content() } }; item { with(PendingChipItem(episode, project, onWorkspaceChanged, repository)) { Content() } }; item { with(FailedChipItem(episode, project, onWorkspaceChanged, repository)) { Content() } }; item { with(ClearChipItem(episode, project, onWorkspaceChanged, repository)) { Content() } } } }
                            // A shot's generate button queues that shot alone as a batch.
                            val onGenerateShot: (String) -> Unit = { shotId ->
                                episode.shots.find { it.id == shotId }?.let { shot ->
                                    SingleVideoGenerationAction(
                                        episode, shot, pendingSingleVideoShot, project, context, onWorkspaceChanged, repository,
                                        currentVideoApi, scope, runningBatchIds, executor
                                    ).invoke()
                                }
                            }
                            // The search keeps the shots whose title, picture or lines contain the keyword, ignoring case.
                            val keyword = shotSearch.value.trim()
                            // The keyword is trimmed, and a blank one keeps every shot. Example:
                            // keyword "rain" keeps a shot titled "Rainy street" because the match
                            // ignores case, and also one whose narration contains "rain".
                            val filteredShots = episode.shots.filter { shot ->
                                keyword.isBlank() || listOf(shot.title, shot.visualPrompt, shot.dialogue, shot.narration).any { it.contains(keyword, ignoreCase = true) }
                            }
                            item { ShotSearchItem(shotSearch, filteredShots, episode.shots).invoke(this) }
                            // Rows are keyed by shot id; each row gets the filtered list it
                            // indexes into and also the episode's full shot list.
                            items(filteredShots.size, key = { filteredShots[it].id }) { index -> with(StoryboardShotItemContent(filteredShots, episode, episode.shots, repository, project, onWorkspaceChanged, playingShot, revealedDeleteItemKey, onGenerateShot)) { Content(index) } }
                            // The selected shots become one batch of this episode.
                            item(content = ShortDramaWorkspaceItem(episode, autoMerge, currentVideoApi, workspace, project, context, onWorkspaceChanged, repository, scope, runningBatchIds, executor))
                            // The project's defaults for new shots, and their sync to the shots not yet generated.
                            val onProjectChange: (VideoProject) -> Unit = { onWorkspaceChanged(repository.upsertProject(it)) }
                            item {
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Text("项目生成参数", color = textSecondary, fontSize = 12.sp)
                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // The chips come from videoSupport, so they follow the
                                        // selected video api; a choice goes through
                                        // onProjectChange, which upserts the project and publishes
                                        // the returned workspace.
                                        items(videoSupport.ratios.size) { index -> RatioItemContent(videoSupport.ratios, project, onProjectChange).invoke(this, index) }
                                    }
                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        items(videoSupport.resolutions.size) { index -> ResolutionItemContent(videoSupport.resolutions, project, onProjectChange).invoke(this, index) }
                                    }
                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // Picking a duration writes the chosen seconds and sets
                                        // defaultDurationMode to "custom" in the same copy.
                                        items(videoSupport.durationsSeconds.size, itemContent = durationChoiceChip(videoSupport.durationsSeconds, project.defaultDurationSeconds) { seconds ->
                                            onProjectChange(project.copy(defaultDurationMode = "custom", defaultDurationSeconds = seconds))
                                        })
                                    }
                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        items(VideoAudioMode.options.size) { index -> ProjectGenerationChoiceItems(VideoAudioMode.options, project, onProjectChange).invoke(this, index) }
                                    }
                                    // Only opens the confirmation dialog; no shot changes until
                                    // the user confirms there.
                                    TextButton(onClick = { confirmSyncProjectSettings.value = true }) { Text("同步到未生成分镜", fontSize = 12.sp) }
                                }
                            }
                            // The episode's batches under the shots, filtered by the queue's pills.
                            val episodeBatches = workspace.batches.filter { it.projectId == project.id && it.episodeId == episode.id }
                            // Batches are filtered to this project and episode before the queue,
                            // the merge row and the cards see them.
                            item { ShortDramaBatchQueue(episodeBatches, batchFilter).invoke(this) }
                            // Finished batches can be merged into one part of the episode (成片 lists the parts).
                            if (episodeBatches.any { it.status == "completed" }) item {
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // Select-all picks the completed batches of the episode; the
                                    // merge button is enabled only with a selection and while no
                                    // batch merge is running.
                                    TextButton(onClick = SelectAllCompletedBatches(episodeBatches, selectedBatchIds)) { Text("全选已完成", fontSize = 12.sp) }
                                    TextButton(onClick = ClearBatchSelection(selectedBatchIds)) { Text("清空", fontSize = 12.sp) }
                                    OutlinedButton(
                                        onClick = LaunchMergeSelected(scope, selectedBatchIds, isMergingSelectedBatches, mergeMessage, executor, project, episode, onWorkspaceChanged),
                                        enabled = selectedBatchIds.value.isNotEmpty() && !isMergingSelectedBatches.value
                                    ) { SelectedBatchesCountLabel(isMergingSelectedBatches, selectedBatchIds).invoke(this) }
                                }
                                if (mergeMessage.value.isNotBlank()) Text(mergeMessage.value, color = textSecondary, fontSize = 11.sp)
                            }
                            // Maps the queue's filter to statuses: "active" keeps queued,
                            // processing and paused; "completed" keeps completed; "attention"
                            // keeps failed, partial and cancelled; any other value keeps every
                            // batch. Example: a "partial" batch shows under attention and under
                            // all, never under active.
                            val shownBatches = episodeBatches.filter { batch ->
                                when (batchFilter.value) {
                                    "active" -> batch.status in setOf("queued", "processing", "paused")
                                    "completed" -> batch.status == "completed"
                                    "attention" -> batch.status in setOf("failed", "partial", "cancelled")
                                    else -> true
                                }
                            }
                            val batchItem = BatchCardItem(shownBatches, episode.shots, runningBatchIds, onWorkspaceChanged, repository, workManager, project, logsBatchId, deletingBatchId, playingShot)
                            // Keys carry a "batch_" prefix because these rows share one LazyColumn
                            // with other rows, and Compose needs every key in a lazy list to be
                            // unique; the audio and output stages prefix shot ids for the same
                            // reason.
                            items(shownBatches.size, key = { "batch_" + shownBatches[it].id }) { index -> batchItem(this, index) }
                        }
                        DramaWorkspaceStageId.ASSETS -> {
                            // Called in the list scope itself rather than inside item, so it adds
                            // its own rows; its setters fill the match state that opens
                            // ProjectAssetMatchDialog.
                            matchChipItem(
                                episode = episode,
                                project = project,
                                setPendingMatchEpisode = { pendingMatchEpisode.value = it },
                                setPendingAssetMatches = { pendingAssetMatches.value = it },
                                setSelectedAssetMatchKeys = { selectedAssetMatchKeys.value = it },
                                setMatchTriggeredByAnalysis = { matchTriggeredByAnalysis.value = it },
                                context = context
                            )
                            item { SearchFieldContent(assetSearchQuery).invoke(this) }
                            item {
                                // Adding a character clears the editor fields while editing one
                                // copies its name and voice in; adding images records the target
                                // id before launching the picker, so the picker result knows where
                                // the images belong.
                                ProjectAssetLibrarySection(
                                    project = project,
                                    selectedCategory = selectedAssetCategory.value,
                                    searchQuery = assetSearchQuery.value,
                                    onCategorySelected = { selectedAssetCategory.value = it },
                                    onAddCharacter = {
                                        editingCharacter.value = null
                                        characterName.value = ""
                                        characterVoiceId.value = ""
                                        showCharacterEditor.value = true
                                    },
                                    onEditCharacter = { character ->
                                        editingCharacter.value = character
                                        characterName.value = character.name
                                        characterVoiceId.value = character.voiceProfileId
                                        showCharacterEditor.value = true
                                    },
                                    onDeleteCharacter = { confirmDeleteCharacter.value = it },
                                    onAddCharacterImages = {
                                        pendingImageTargetId.value = it.id
                                        libraryImagePicker.launch("image/*")
                                    },
                                    onRemoveCharacterImage = RemoveCharacterReference(onWorkspaceChanged, repository, project),
                                    onPreviewCharacterImage = CharacterReferencePreview(assetPreview),
                                    onAddProjectAsset = { category ->
                                        editingProjectAsset.value = null
                                        projectAssetCategory.value = category
                                        showProjectAssetEditor.value = true
                                    },
                                    onEditProjectAsset = { asset ->
                                        editingProjectAsset.value = asset
                                        projectAssetCategory.value = asset.category
                                        showProjectAssetEditor.value = true
                                    },
                                    onDeleteProjectAsset = { confirmDeleteProjectAssetId.value = it.id },
                                    onAddProjectAssetImages = {
                                        pendingImageTargetId.value = it.id
                                        libraryImagePicker.launch("image/*")
                                    },
                                    onRemoveProjectAssetImage = RemoveProjectAssetReference(onWorkspaceChanged, repository, project),
                                    onPreviewProjectAssetImage = AssetPreviewAction(assetPreview)
                                )
                            }
                        }
                        DramaWorkspaceStageId.AUDIO -> {
                            // The audio stage lists every shot three times, as dialogue,
                            // sound-effect and lip-sync rows; the latter two use "sfx_" and "lip_"
                            // prefixes so their keys stay unique.
                            item { CharacterVoiceItem(project, episode.shots, voices, voiceTarget).invoke(this) }
                            item { with(NarratorItemContent(project, episode, voices, voiceTarget, onWorkspaceChanged, repository, bgmPicker)) { Content() } }
                            if (audioMessage.value.isNotBlank()) {
                                item { Text(audioMessage.value, color = textSecondary, fontSize = 11.sp) }
                            }
                            val dialogueItem = DialogueShotItemContent(
                                episode.shots, generatingShotIds, generatingLineIds, project, onWorkspaceChanged, repository, episode.id,
                                editingLineTarget, deletingLineTarget, voiceTarget, requestPreviewShotId, context, workManager, currentAudioApi, audioMessage
                            )
                            items(episode.shots.size, key = { AudioShotKey().invoke(episode.shots[it]) }) { index -> with(dialogueItem) { Content(index) } }
                            val soundEffectItem = ShotSoundEffectItem(episode.shots, soundEffectPicker, pendingSoundEffectShotId, onWorkspaceChanged, repository, project, episode)
                            items(episode.shots.size, key = { "sfx_" + episode.shots[it].id }) { index -> soundEffectItem(this, index) }
                            val lipSyncItem = LipSyncShotItemContent(episode.shots, onWorkspaceChanged, repository, project, episode)
                            items(episode.shots.size, key = { "lip_" + episode.shots[it].id }) { index -> with(lipSyncItem) { Content(index) } }
                        }
                        DramaWorkspaceStageId.OUTPUT -> {
                            // Lookup by shot id for the summary and the clip rows.
                            val shotById = episode.shots.associateBy { it.id }
                            // Without a saved timeline, the clips are every shot by order.
                            // Example: shots with order 2, 0, 1 give clips in order 0, 1, 2.
                            val clips = episode.outputTimeline.ifEmpty { episode.shots.sortedBy { it.order }.map { EpisodeTimelineClip(shotId = it.id) } }
                            // The export confirmation repeats this validation, so the dialog
                            // reflects the shots as they are when it opens.
                            val validation = SubtitleEngine.validateEpisode(episode.shots, episode.subtitlesEnabled)
                            val preflight = OutputPreflight(validation.errors, validation.warnings)
                            // Either the local flag or the stored outputStatus "exporting" marks
                            // an export as running, so the running state also shows when only the
                            // stored status says so.
                            val isExporting = localExporting.value || episode.outputStatus == "exporting"
                            item { OutputEpisodeItem(episode, project, episodeMenuExpanded) { selectedEpisodeId.value = it } }
                            item { OutputSummaryItem(episode, clips, shotById, preflight) }
                            item { OutputQualityItem(preflight).invoke(this) }
                            item {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                                    // Merging the whole episode needs a ready preflight and no
                                    // episode merge already running.
                                    OutlinedButton(
                                        onClick = StartMergeEpisode(scope, isMergingEpisode, mergeMessage, executor, project, episode, onWorkspaceChanged),
                                        enabled = preflight.ready && !isMergingEpisode.value,
                                        modifier = Modifier.weight(1f)
                                    ) { Text(if (isMergingEpisode.value) "合并中" else "合并整集") }
                                    // Enabled only when the episode has a subtitle path and that
                                    // file exists on disk.
                                    OutlinedButton(
                                        onClick = ExportSubtitleAction(episode, exportSubtitleLauncher, project, pendingExportSubtitlePath),
                                        enabled = episode.subtitlePath.isNotBlank() && File(episode.subtitlePath).exists(),
                                        modifier = Modifier.weight(1f)
                                    ) { Text("导出字幕") }
                                }
                                if (mergeMessage.value.isNotBlank()) Text(mergeMessage.value, color = textSecondary, fontSize = 11.sp)
                            }
                            val clipItem = ShortDramaTimelineClipItem(clips, shotById, clips, clips.toMutableList(), repository, project, episode, onWorkspaceChanged, previewVersion, scope, context)
                            items(clips.size, key = { "clip_" + clips[it].shotId }) { index -> clipItem(this, index) }
                            if (episode.partOutputs.isNotEmpty()) {
                                item { Text("批次合并片段 ${episode.partOutputs.size} 个", color = textSecondary, fontSize = 12.sp) }
                                val partItem = EpisodeItemContent(episode.partOutputs, revealedDeleteItemKey, isMergingEpisode, isMergingSelectedBatches, onWorkspaceChanged, repository, project, episode, playingShot)
                                items(episode.partOutputs.size, key = { "part_" + episode.partOutputs[it].id }) { index -> partItem(this, index) }
                            }
                            item { ShortDramaOutputStageItem(episode, isExporting, showExportLogs, showExportConfirm, repository, project, onWorkspaceChanged, workManager, exportWorkId, localExporting) }
                            val versionItem = ShortDramaOutputItem(episode.outputVersions, episode, deletingVersionId, project, previewVersion, repository, onWorkspaceChanged, scope, context)
                            // Versions are keyed by the id EpisodeOutputVersionIdSelector gives,
                            // falling back to the list index when it gives null.
                            items(episode.outputVersions.size, key = { EpisodeOutputVersionIdSelector(episode.outputVersions[it]) ?: it }) { index -> versionItem(this, index) }
                        }
                    }
                }
            }
        }
    }

    // The dialogs are composed after the LazyColumn, so they do not depend on which rows are
    // currently visible.
    if (confirmSyncProjectSettings.value && project != null) {
        AlertDialog(
            onDismissRequest = CloseSyncDialogAction(confirmSyncProjectSettings),
            confirmButton = { TextButton(onClick = SyncProjectSettingsAction(repository, onWorkspaceChanged, context, project, confirmSyncProjectSettings)) { Text("同步") } },
            dismissButton = { TextButton(onClick = CloseSyncDialogAction(confirmSyncProjectSettings)) { Text("取消") } },
            title = { Text("同步项目设置") },
            text = { Text("未生成且不在批次中的分镜将使用项目的比例、分辨率、时长与声音设置。") }
        )
    }
    // Shown while deletingBatchId holds an id; the confirm action also receives WorkManager and
    // runningBatchIds along with that id.
    deletingBatchId.value?.let { batchId ->
        AlertDialog(
            onDismissRequest = ClearDeletingBatchIdAction(deletingBatchId),
            confirmButton = { TextButton(onClick = DeleteBatchAction(workManager, batchId, onWorkspaceChanged, repository, runningBatchIds, deletingBatchId)) { Text("删除") } },
            dismissButton = { TextButton(onClick = ClearDeletingBatchIdAction(deletingBatchId)) { Text("取消") } },
            title = { Text("删除批次") },
            text = { Text("确定删除该批次吗？后台任务会一并取消。") }
        )
    }
    // Looked up by id on each recomposition, so the log dialog shows the batch's latest log lines
    // and is not shown when the id is null or the batch is gone.
    workspace.batches.firstOrNull { it.id == logsBatchId.value }?.let { batch ->
        AlertDialog(
            onDismissRequest = ClearLogsBatchAction(logsBatchId),
            confirmButton = { TextButton(onClick = ClearLogsBatchAction(logsBatchId)) { Text("关闭") } },
            title = { Text("${batch.name} 日志") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    LogListContent(batch.logLines, batch).invoke(this)
                }
            }
        )
    }
    // The create action receives both selection holders along with the name, so it can select what
    // it creates.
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
                TextButton(onClick = ShortDramaWorkspaceDismissCreateProject(showCreateProject), content = CancelLabel.Content)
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
                TextButton(onClick = ShortDramaWorkspaceDismissEditProject(showEditProject), content = CancelLabelCopy.Content)
            }
        )
    }
    // The confirm hands back the edited project, which is upserted before the dialog closes.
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
                    content = ConfirmDeleteProjectLabel.Content
                )
            },
            dismissButton = {
                TextButton(onClick = ShortDramaWorkspaceDismissDeleteProject(confirmDeleteProject), content = CancelLabel.Content)
            }
        )
    }

    if (project != null) {
        // The target episode is held in deletingEpisode; cancelling clears it, and the delete
        // action gets a setter for selectedEpisodeId.
        deletingEpisode.value?.let { target ->
            AlertDialog(
                onDismissRequest = DramaScriptStageEpisodeCancel(deletingEpisode),
                title = { Text("删除当前集") },
                text = { Text("删除「${target.title}」及其分镜和本地生成文件？", color = textSecondary) },
                confirmButton = {
                    TextButton(onClick = DramaScriptStageEpisodeDelete(project, repository, target, { selectedEpisodeId.value = it }, onWorkspaceChanged, deletingEpisode), content = DeleteLabel.Content)
                },
                dismissButton = { TextButton(onClick = DramaScriptStageEpisodeCancel(deletingEpisode), content = CancelLabel.Content) }
            )
        }
    }
    if (project != null && episode != null) {
        // Saving stores the previewed shots as a draft on the episode without replacing its shots;
        // the draft is applied later from its card.
        analysisPreview.value?.let { preview ->
            ScriptAnalysisPreviewDialog(
                preview = preview,
                onDismiss = { analysisPreview.value = null },
                onSave = { shots ->
                    onWorkspaceChanged(repository.updateEpisode(project.id, episode.id) { saveAnalysisDraft(it, preview, shots) })
                    analysisPreview.value = null
                    analysisMessage.value = "已保存分析草稿，可在下方应用"
                }
            )
        }
        if (showVersions.value) {
            // A restore writes the episode and also sets scriptText to the version's original
            // script, because scriptText is remembered by episode id and a change to the stored
            // episode alone does not reseed it.
            ScriptVersionDialog(
                versions = episode.scriptVersions,
                onRestore = { version ->
                    onWorkspaceChanged(repository.updateEpisode(project.id, episode.id, DramaScriptStageUpdated(version)))
                    scriptText.value = version.originalScript
                },
                onDismiss = { showVersions.value = false }
            )
        }
        deletingAnalysisDraft.value?.let { draft ->
            AlertDialog(
                onDismissRequest = DramaScriptStageDraftCancel(deletingAnalysisDraft),
                title = DeleteAnalysisDraftDialogTitle.Content,
                text = { Text("删除「${draft.name}」？", color = textSecondary) },
                confirmButton = {
                    TextButton(onClick = DramaScriptStageDraftDelete(episode, onWorkspaceChanged, repository, project, draft, deletingAnalysisDraft), content = DeleteLabel.Content)
                },
                dismissButton = { TextButton(onClick = DramaScriptStageDraftCancel(deletingAnalysisDraft), content = CancelLabel.Content) }
            )
        }
        // Choosing a template closes the picker and starts an AI analysis with it; setting a
        // default flags only the tapped template's id and clears the flag on every other template.
        if (showPromptPicker.value) {
            AlertDialog(
                onDismissRequest = { showPromptPicker.value = false },
                title = { Text("选择分析提示词") },
                text = {
                    LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (promptTemplates.value.isEmpty()) {
                            item { Text("暂无分析提示词，请先新建", color = textSecondary, fontSize = 12.sp) }
                        }
                        PromptTemplateListContent(
                            templates = promptTemplates.value,
                            onSetDefault = { target -> savePromptTemplates(prefsManager, promptTemplates, promptTemplates.value.map { it.copy(isDefault = it.id == target.id) }) },
                            onEdit = { editingPromptTemplate.value = it },
                            onDelete = { deletingPromptTemplate.value = it },
                            onSelect = { template ->
                                showPromptPicker.value = false
                                startAnalysis(episode, scope, scriptText, isAnalyzing, prefsManager, project, analysisMessage, analysisPreview, promptTemplates, DramaScriptAnalysisMode.AI_ANALYSIS, template)
                            }
                        ).invoke(this)
                    }
                },
                confirmButton = { TextButton(onClick = { editingPromptTemplate.value = DramaAnalysisPromptTemplate() }) { Text("新建提示词") } },
                dismissButton = { TextButton(onClick = { showPromptPicker.value = false }, content = CancelLabel.Content) }
            )
        }
        // Saving drops any template with the same id and appends the saved one, so an edited
        // template goes to the end of the list handed to savePromptTemplates; a template created
        // from the confirm button gets its id inside the editor.
        editingPromptTemplate.value?.let { template ->
            PromptTemplateEditorDialog(
                template = template,
                onDismiss = { editingPromptTemplate.value = null },
                onSave = { saved ->
                    val others = promptTemplates.value.filterNot { it.id == saved.id }
                    savePromptTemplates(prefsManager, promptTemplates, others + saved)
                    editingPromptTemplate.value = null
                }
            )
        }
        deletingPromptTemplate.value?.let { target ->
            AlertDialog(
                onDismissRequest = DramaScriptStagePromptCancel(deletingPromptTemplate),
                title = DeletePromptTemplateDialogTitle.Content,
                text = { Text("删除「${target.name}」？", color = textSecondary) },
                confirmButton = {
                    TextButton(onClick = DramaScriptStagePromptDelete(promptTemplates, target, prefsManager, deletingPromptTemplate), content = DeletePromptTemplateLabel.Content)
                },
                dismissButton = { TextButton(onClick = DramaScriptStagePromptCancel(deletingPromptTemplate), content = CancelLabelCopy.Content) }
            )
        }
        // original is null when adding; save stays disabled until the name is non-blank, and the
        // generation prompts come from the reference images already on the character.
        if (showCharacterEditor.value) {
            val original = editingCharacter.value
            AlertDialog(
                onDismissRequest = { showCharacterEditor.value = false },
                title = { Text(if (original == null) "添加人物" else "编辑人物") },
                text = {
                    DramaCharacterEditorContent(
                        name = characterName,
                        generationPrompts = materialPromptsOf(project, original?.referenceAssetIds.orEmpty()),
                        voiceId = characterVoiceId,
                        selectedVoice = voices.firstOrNull { it.voiceId == characterVoiceId.value },
                        voices = voices,
                        context = context,
                        showVoicePicker = showVoicePicker
                    ).invoke()
                },
                confirmButton = {
                    TextButton(
                        enabled = characterName.value.isNotBlank(),
                        onClick = DramaCharacterSaveAction(
                            onSave = { character ->
                                onWorkspaceChanged(repository.upsertCharacter(project.id, character))
                                showCharacterEditor.value = false
                            },
                            original = original,
                            name = characterName,
                            voiceId = characterVoiceId
                        )
                    ) { Text("保存") }
                },
                dismissButton = { TextButton(onClick = { showCharacterEditor.value = false }, content = CancelLabel.Content) }
            )
        }
        // The holder is cleared first, then the character is deleted and the returned workspace
        // published.
        confirmDeleteCharacter.value?.let { character ->
            AlertDialog(
                onDismissRequest = { confirmDeleteCharacter.value = null },
                title = { Text("删除人物") },
                text = { Text("删除人物「${character.name}」？", color = textSecondary) },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDeleteCharacter.value = null
                        onWorkspaceChanged(repository.deleteCharacter(project.id, character.id))
                    }, content = DeleteLabel.Content)
                },
                dismissButton = { TextButton(onClick = { confirmDeleteCharacter.value = null }, content = CancelLabel.Content) }
            )
        }
        if (showProjectAssetEditor.value) {
            val original = editingProjectAsset.value
            // On save, a blank asset id is replaced by a random UUID before the upsert, so new
            // assets get their own id while edited ones keep theirs.
            ProjectAssetEditorDialog(
                original = original,
                initialCategory = projectAssetCategory.value,
                generationPrompts = materialPromptsOf(project, original?.referenceAssetIds.orEmpty()),
                onSave = { asset ->
                    onWorkspaceChanged(repository.upsertProjectAsset(project.id, asset.copy(id = asset.id.ifBlank { UUID.randomUUID().toString() })))
                    showProjectAssetEditor.value = false
                },
                onDismiss = { showProjectAssetEditor.value = false }
            )
        }
        // The asset name is looked up at render time; an id that is no longer present shows an
        // empty name.
        confirmDeleteProjectAssetId.value?.let { assetId ->
            AlertDialog(
                onDismissRequest = ShortDramaWorkspaceDismissDeleteProjectAsset(confirmDeleteProjectAssetId),
                title = { Text("删除素材") },
                text = { Text("删除素材「${project.projectAssets.firstOrNull { it.id == assetId }?.name.orEmpty()}」？", color = textSecondary) },
                confirmButton = {
                    TextButton(onClick = ShortDramaWorkspaceDeleteProjectAsset(onWorkspaceChanged, repository, project, assetId, confirmDeleteProjectAssetId), content = DeleteLabel.Content)
                },
                dismissButton = { TextButton(onClick = ShortDramaWorkspaceDismissDeleteProjectAsset(confirmDeleteProjectAssetId), content = CancelLabel.Content) }
            )
        }
        // Confirming applies only the accepted match keys, to the shots of the episode stored in
        // pendingMatchEpisode, even if another episode is selected now.
        pendingMatchEpisode.value?.let { matchEpisode ->
            ProjectAssetMatchDialog(
                matches = pendingAssetMatches.value,
                selectedKeys = selectedAssetMatchKeys.value,
                isAnalysisResult = matchTriggeredByAnalysis.value,
                onSelectionChange = { selectedAssetMatchKeys.value = it },
                onConfirm = {
                    val matches = pendingAssetMatches.value
                    val accepted = selectedAssetMatchKeys.value
                    onWorkspaceChanged(repository.updateEpisode(project.id, matchEpisode.id) { it.copy(shots = ProjectAssetMatcher.applyMatches(it.shots, matches, accepted)) })
                    pendingMatchEpisode.value = null
                },
                onDismiss = { pendingMatchEpisode.value = null }
            )
        }
        assetPreview.value?.let { preview ->
            val path = project.referenceAssets.firstOrNull { it.id == preview.startAssetId }?.localPath.orEmpty()
            Dialog(onDismissRequest = { assetPreview.value = null }) {
                AsyncImage(model = File(path), contentDescription = null, modifier = Modifier.fillMaxWidth().clickable { assetPreview.value = null })
            }
        }
        // This picker serves only the character editor; the voice targets of the audio stage use
        // the dialog below.
        if (showVoicePicker.value) {
            VoicePresetPickerDialog(voices, characterVoiceId.value, onDismiss = { showVoicePicker.value = false }) { voiceId ->
                characterVoiceId.value = voiceId
                showVoicePicker.value = false
            }
        }
        voiceTarget.value?.let { target ->
            val line = episode.shots.firstOrNull { it.id == target.shotId }?.speechLines?.firstOrNull { it.id == target.ownerId }
            // The current voice depends on the kind: "character" reads the character's voice,
            // "narrator" the project's narrator voice, and any other kind the speech line found by
            // shotId and ownerId. A missing owner gives an empty id.
            val current = when (target.kind) {
                "character" -> project.characters.firstOrNull { it.id == target.ownerId }?.voiceProfileId
                "narrator" -> project.narratorVoiceProfileId
                else -> line?.voiceProfileId
            }.orEmpty()
            VoicePresetPickerDialog(voices, current, onDismiss = { voiceTarget.value = null }) { voiceId ->
                voiceTarget.value = null
                // The same kinds choose the write: a character is upserted, the narrator voice
                // goes through updateProject, and a line's voice is changed by rewriting the
                // shot's speech lines with only the line whose id is ownerId altered.
                when (target.kind) {
                    "character" -> project.characters.firstOrNull { it.id == target.ownerId }?.let {
                        onWorkspaceChanged(repository.upsertCharacter(project.id, it.copy(voiceProfileId = voiceId)))
                    }
                    "narrator" -> onWorkspaceChanged(repository.updateProject(project.copy(narratorVoiceProfileId = voiceId)))
                    else -> episode.shots.firstOrNull { it.id == target.shotId }?.let { shot ->
                        onWorkspaceChanged(repository.setShotSpeechLines(project.id, episode.id, shot.id, shot.speechLines.map { if (it.id == target.ownerId) it.copy(voiceProfileId = voiceId) else it }))
                    }
                }
            }
        }
        editingLineTarget.value?.let { target ->
            val draft = remember(target) { mutableStateOf(target.line) }
            Dialog(onDismissRequest = { editingLineTarget.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                // Saving stamps updatedAt with the current time before saveSpeechLine writes the
                // line, then closes the editor.
                SpeechLineEditorContent(
                    onDismiss = { editingLineTarget.value = null },
                    onSave = { line ->
                        onWorkspaceChanged(saveSpeechLine(repository, project, episode, target, line.copy(updatedAt = System.currentTimeMillis())))
                        editingLineTarget.value = null
                    },
                    draft = draft
                ).invoke()
            }
        }
        // The target destructures into shot id and line id; if either is no longer found, no
        // dialog is composed.
        deletingLineTarget.value?.let { (shotId, lineId) ->
            val shot = episode.shots.firstOrNull { it.id == shotId }
            val line = shot?.speechLines?.firstOrNull { it.id == lineId }
            if (shot != null && line != null) {
                AlertDialog(
                    onDismissRequest = { deletingLineTarget.value = null },
                    title = { Text("删除台词") },
                    text = { Text("删除「${line.text}」？", color = textSecondary) },
                    confirmButton = {
                        TextButton(onClick = DeleteSpeechLineAction(onWorkspaceChanged, repository, project, episode.id, shot, line, deletingLineTarget), content = DeleteLabel.Content)
                    },
                    dismissButton = { TextButton(onClick = { deletingLineTarget.value = null }, content = CancelLabel.Content) }
                )
            }
        }
        requestPreviewShotId.value?.let { shotId ->
            val line = episode.shots.firstOrNull { it.id == shotId }?.speechLines?.firstOrNull { it.enabled && it.text.isNotBlank() }
            val api = currentAudioApi.value
            val request = if (api != null && line != null) runCatching { AudioGenerationProtocol.previewSpeechRequest(api, line.text, line.voiceProfileId) }.getOrNull() else null
            AlertDialog(
                onDismissRequest = { requestPreviewShotId.value = null },
                title = { Text("配音请求预览") },
                text = {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        if (line != null) {
                            SingleLineTextPreview(line).invoke()
                            SingleLineSpeechDetails(line, line.voiceProfileId).invoke()
                        }
                        SingleLineApiPreview(api, request).invoke()
                        SingleLineRequestPreviewText(request)
                    }
                },
                confirmButton = { TextButton(onClick = { requestPreviewShotId.value = null }) { Text("关闭") } }
            )
        }
        if (showExportConfirm.value) {
            // Validation is recomputed when the confirmation opens; the message is the export
            // line, then every error, then every warning, one per line, and start is enabled only
            // when preflight is ready.
            val validation = SubtitleEngine.validateEpisode(episode.shots, episode.subtitlesEnabled)
            val preflight = OutputPreflight(validation.errors, validation.warnings)
            AlertDialog(
                onDismissRequest = ShortDramaCloseExportConfirm(showExportConfirm),
                title = { Text("导出成片") },
                text = {
                    Text(
                        (listOf("按时间线导出「${episode.title}」（${EpisodeOutputPreset.label(episode.outputPreset)}），在后台进行。") + preflight.errors + preflight.warnings).joinToString("\n"),
                        color = textSecondary
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = ShortDramaExportEnqueueAction(project, episode, workManager, context, showExportConfirm, localExporting, exportWorkId),
                        enabled = preflight.ready,
                        content = { ShortDramaStartExportLabel(preflight).invoke(this) }
                    )
                },
                dismissButton = { TextButton(onClick = ShortDramaCloseExportConfirm(showExportConfirm), content = CancelLabel.Content) }
            )
        }
        // Shows the episode's stored output log lines, which the export poll refreshes by
        // reloading the workspace.
        if (showExportLogs.value) {
            AlertDialog(
                onDismissRequest = { showExportLogs.value = false },
                title = { Text("导出日志") },
                text = { Text(episode.outputLogLines.joinToString("\n"), color = textSecondary, fontSize = 11.sp, modifier = Modifier.verticalScroll(rememberScrollState())) },
                confirmButton = { TextButton(onClick = { showExportLogs.value = false }) { Text("关闭") } }
            )
        }
        // The version name is looked up at render time; the delete action receives the version id
        // and the episode.
        deletingVersionId.value?.let { versionId ->
            AlertDialog(
                onDismissRequest = { deletingVersionId.value = null },
                title = { Text("删除成片版本") },
                text = { Text("删除「${episode.outputVersions.firstOrNull { it.id == versionId }?.name.orEmpty()}」及其文件？", color = textSecondary) },
                confirmButton = {
                    TextButton(onClick = DeleteOutputVersionAction(repository, project, episode, versionId, onWorkspaceChanged, deletingVersionId), content = DeleteLabel.Content)
                },
                dismissButton = { TextButton(onClick = { deletingVersionId.value = null }, content = CancelLabel.Content) }
            )
        }
        // An output version and a playing shot open the same player dialog, on the version's
        // localPath or the shot's resultVideoPath.
        previewVersion.value?.let { version -> VideoPreviewDialog(version.name, version.localPath) { previewVersion.value = null } }
        playingShot.value?.let { shot -> VideoPreviewDialog(shot.title, shot.resultVideoPath) { playingShot.value = null } }
    }
}

/**
 * The project's settings; blank or unreadable numbers are settled by EditDramaProjectConfirm.
 */
@Composable
private fun EditDramaProjectDialog(project: VideoProject, onDismiss: () -> Unit, onConfirm: (VideoProject) -> Unit) {
    // Every field is remembered by project id, so edits survive recomposition and are reseeded
    // when another project is edited.
    val title = remember(project.id) { mutableStateOf(project.title) }
    val description = remember(project.id) { mutableStateOf(project.description) }
    val platform = remember(project.id) { mutableStateOf(project.targetPlatform) }
    val genre = remember(project.id) { mutableStateOf(project.genre) }
    val audience = remember(project.id) { mutableStateOf(project.targetAudience) }
    val style = remember(project.id) { mutableStateOf(project.stylePrompt) }
    // Numbers are held as text, so the user can clear or retype them while editing.
    val duration = remember(project.id) { mutableStateOf(project.targetEpisodeDurationSeconds.toString()) }
    val budget = remember(project.id) { mutableStateOf(project.budgetLimit.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑项目") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                // All eight fields share the same single-line field; each pair binds a label to
                // its holder.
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
        dismissButton = { TextButton(onClick = onDismiss, content = CancelLabel.Content) }
    )
}

/** The workspace's stages in order; the overview names the first stage that is not complete. */
internal val dramaWorkspaceStages = listOf(
    DramaWorkspaceStage(DramaWorkspaceStageId.OVERVIEW, "总览", "查看进度与下一步", Icons.Default.Home),
    DramaWorkspaceStage(DramaWorkspaceStageId.SCRIPT, "剧本", "编辑剧本并分析分镜", Icons.Default.Edit),
    DramaWorkspaceStage(DramaWorkspaceStageId.STORYBOARD, "分镜", "检查和调整分镜", Icons.AutoMirrored.Filled.List),
    DramaWorkspaceStage(DramaWorkspaceStageId.ASSETS, "素材", "管理人物与素材并匹配到分镜", Icons.Default.Person),
    DramaWorkspaceStage(DramaWorkspaceStageId.AUDIO, "配音", "生成对白配音与音效", Icons.Default.PlayArrow),
    DramaWorkspaceStage(DramaWorkspaceStageId.OUTPUT, "成片", "合成并导出本集成片", Icons.Default.Share)
)

/**
 * Progress of every stage after the overview, from the episode: shots with a character or an asset
 * count as having assets, shots with a video as done.
 */
internal fun dramaStageProgress(episode: DramaEpisode): List<DramaStageProgress> {
    // Counts come from the shots. Example: 4 shots, 3 with a character or asset, 2 with a video, 1
    // with audio: assets shows 3/4 and needs attention, audio shows 1/4, and storyboard is
    // complete because there is at least one shot.
    val total = episode.shots.size
    // A shot has assets when any of its character, project asset or reference asset id lists is
    // non-empty.
    val assets = episode.shots.count { it.characterIds.isNotEmpty() || it.projectAssetIds.isNotEmpty() || it.referenceAssetIds.isNotEmpty() }
    val shots = episode.shots.count { it.resultVideoPath.isNotBlank() }
    val voiced = episode.shots.count { it.audioPath.isNotBlank() }
    fun progress(stageId: String, complete: Boolean, attention: Boolean, summary: String) =
        DramaStageProgress(stageId, complete, attention, summary, assets, shots, total)
    // There is no entry for the overview; the script is complete once a structured script exists
    // and needs attention while the script is blank, and its summary is the script's character
    // count.
    return listOf(
        progress(DramaWorkspaceStageId.SCRIPT, episode.structuredScript.isNotBlank(), episode.script.isBlank(), "${episode.script.length} 字"),
        progress(DramaWorkspaceStageId.STORYBOARD, total > 0, false, "$total 个分镜"),
        progress(DramaWorkspaceStageId.ASSETS, total > 0 && assets == total, total > 0 && assets < total, "$assets/$total"),
        progress(DramaWorkspaceStageId.AUDIO, total > 0 && voiced == total, false, "$voiced/$total"),
        progress(DramaWorkspaceStageId.OUTPUT, episode.finalOutputPath.isNotBlank(), false, if (episode.finalOutputPath.isBlank()) "未导出" else "已导出")
    )
}

internal object DramaWorkspaceTocTab {
    /**
     * Checked in order: no progress (the overview has none) reads as prepared, then complete, then
     * attention with the summary, otherwise the summary alone.
     */
    fun stageStatusLabel(progress: DramaStageProgress?): String = when {
        progress == null -> DramaWorkspaceStatus.LABEL_PREPARED
        progress.complete -> "已完成"
        progress.attention -> "待处理 · ${progress.summary}"
        else -> progress.summary
    }

    /**
     * The ratio always uses the count of shots with a video, whatever the stage. Example: 2 of 4
     * shots with video gives 0.5; no progress or a complete stage gives 1, and zero shots gives 0
     * instead of dividing by zero.
     */
    fun stageRatio(progress: DramaStageProgress?): Float = when {
        progress == null || progress.complete -> 1f
        progress.total <= 0 -> 0f
        else -> progress.shots.toFloat() / progress.total
    }
}

internal object DramaWorkspaceStatus {
    const val LABEL_PREPARED = "已就绪"
}

/**
 * Runs the analysis of the script being edited, through the chat model with the chosen prompt or by
 * splitting the original text, and opens its preview. The script is stored on the episode first.
 */
internal fun startAnalysis(
    episode: DramaEpisode,
    scope: CoroutineScope,
    scriptText: MutableState<String>,
    isAnalyzing: MutableState<Boolean>,
    prefsManager: PreferencesManager,
    project: VideoProject,
    analysisMessage: MutableState<String>,
    analysisPreview: MutableState<DramaScriptAnalysisPreview?>,
    promptTemplates: MutableState<List<DramaAnalysisPromptTemplate>>,
    analysisMode: DramaScriptAnalysisMode,
    template: DramaAnalysisPromptTemplate? = null
) {
    // Captured before launching, so edits made while the analysis runs change neither what is
    // analysed nor the source recorded in the preview.
    val source = scriptText.value
    // Set synchronously so the status row appears at once; it is cleared when either path returns,
    // before the result is checked.
    isAnalyzing.value = true
    analysisMessage.value = if (analysisMode == DramaScriptAnalysisMode.AI_ANALYSIS) "正在 AI 分析剧本…" else "正在按原文拆分…"
    scope.launch {
        // The AI path calls StoryboardAnalyzer.analyze directly in the launched coroutine; the
        // split by original text runs on Dispatchers.Default.
        val analysis = if (analysisMode == DramaScriptAnalysisMode.AI_ANALYSIS) {
            // projectContext joins the non-blank title, genre, audience and style with "；";
            // assetContext lists character names, then project asset names, joined by "、".
            // Example: title "A" and genre "B" with the rest blank give "A；B".
            StoryboardAnalyzer.analyze(
                script = source,
                api = prefsManager.getCurrentChatApi(),
                ratio = project.defaultRatio,
                resolution = project.defaultResolution,
                customPrompt = template?.content.orEmpty(),
                projectContext = listOf(project.title, project.genre, project.targetAudience, project.stylePrompt).filter { it.isNotBlank() }.joinToString("；"),
                assetContext = (project.characters.map { it.name } + project.projectAssets.map { it.name }).joinToString("、")
            )
        } else {
            withContext(Dispatchers.Default) { StoryboardAnalyzer.fromOriginalScript(source, project.defaultRatio, project.defaultResolution) }
        }
        isAnalyzing.value = false
        // No shots means no preview: the analyser's warning is shown, or a default message when it
        // is blank, and the template's last use is not stamped.
        if (analysis.shots.isEmpty()) {
            analysisMessage.value = analysis.warning.ifBlank { "没有生成分镜" }
            return@launch
        }
        // Only a template that was actually used is stamped with lastUsedAt; the list is then
        // stored and reloaded.
        if (template != null) {
            val now = System.currentTimeMillis()
            savePromptTemplates(prefsManager, promptTemplates, promptTemplates.value.map { if (it.id == template.id) it.copy(lastUsedAt = now) else it })
        }
        // previousShotCount records the episode's shot count before the analysis, and the
        // template's id, name and content are copied so a draft saved later keeps them even if the
        // template changes.
        analysisPreview.value = DramaScriptAnalysisPreview(
            mode = analysisMode,
            sourceScript = source,
            analysis = analysis,
            shots = analysis.shots,
            structuredScript = structuredScriptOf(analysis.shots),
            previousShotCount = episode.shots.size,
            promptTemplateId = template?.id.orEmpty(),
            promptTemplateName = template?.name.orEmpty(),
            promptTemplateContent = template?.content.orEmpty()
        )
        // Example: 5 shots with warning "w" gives "已生成 5 个分镜（w）"; a blank warning adds nothing.
        analysisMessage.value = "已生成 ${analysis.shots.size} 个分镜" + analysis.warning.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty()
    }
}

/** Stores the templates and reads them back in the order the preferences keep them. */
internal fun savePromptTemplates(
    prefsManager: PreferencesManager,
    promptTemplates: MutableState<List<DramaAnalysisPromptTemplate>>,
    templates: List<DramaAnalysisPromptTemplate>
) {
    prefsManager.saveDramaAnalysisPromptTemplates(templates)
    // The holder is reloaded from preferences rather than set to the given list, so it holds what
    // preferences stored, in their order.
    promptTemplates.value = prefsManager.getDramaAnalysisPromptTemplates()
}

/** The shots as readable text, one block per shot, blank fields left out. */
internal fun structuredScriptOf(shots: List<StoryboardShot>): String = shots.joinToString("\n\n") { shot ->
    listOf(
        "分镜${shot.order + 1} · ${shot.title}",
        shot.visualPrompt.takeIf { it.isNotBlank() }?.let { "画面内容：$it" },
        shot.dialogue.ifBlank { shot.narration }.takeIf { it.isNotBlank() }?.let { "配音：$it" }
    ).filterNotNull().joinToString("\n")
}

/** Saves the previewed (and possibly edited) shots as an analysis draft; a reopened draft is replaced. */
internal fun saveAnalysisDraft(episode: DramaEpisode, preview: DramaScriptAnalysisPreview, shots: List<StoryboardShot>): DramaEpisode {
    val now = System.currentTimeMillis()
    // The id comes from the preview when it was reopened from a saved draft, otherwise a new UUID;
    // the name is the mode label plus the current time.
    val draft = DramaAnalysisDraft(
        id = preview.draftId.ifBlank { UUID.randomUUID().toString() },
        name = "${preview.mode.label} ${projectDateText(now)}",
        analysisMode = preview.mode.label,
        promptTemplateId = preview.promptTemplateId,
        promptTemplateName = preview.promptTemplateName,
        promptTemplateContent = preview.promptTemplateContent,
        sourceScript = preview.sourceScript,
        episodeTitle = preview.analysis.episodeTitle,
        structuredScript = structuredScriptOf(shots),
        warning = preview.analysis.warning,
        shots = shots,
        createdAt = now,
        updatedAt = now
    )
    // Replacing keeps the old draft's name and createdAt. Example: draft d saved at 10:00 and
    // reopened and saved again at 10:30 keeps its 10:00 name and creation time but takes the new
    // shots and an updatedAt of 10:30.
    val drafts = if (episode.analysisDrafts.any { it.id == draft.id }) {
        episode.analysisDrafts.map { if (it.id == draft.id) draft.copy(name = it.name, createdAt = it.createdAt) else it }
    } else {
        episode.analysisDrafts + draft
    }
    return episode.copy(analysisDrafts = drafts)
}

/** Applies a draft as the episode's shots and keeps it as a new script version. */
internal fun applyAnalysisDraft(episode: DramaEpisode, draft: DramaAnalysisDraft): DramaEpisode {
    // Each apply adds a version with a new random id, so applying the same draft twice leaves two
    // versions.
    val version = DramaScriptVersion(
        id = UUID.randomUUID().toString(),
        title = draft.name,
        episodeTitle = draft.episodeTitle,
        analysisMode = draft.analysisMode,
        originalScript = draft.sourceScript,
        structuredScript = draft.structuredScript,
        shots = draft.shots
    )
    // DramaScriptStageUpdated applies the version to the episode first; the version list and the
    // last analysis warning are then set on its result.
    return DramaScriptStageUpdated(version).invoke(episode).copy(
        scriptVersions = episode.scriptVersions + version,
        lastScriptAnalysisWarning = draft.warning
    )
}

/**
 * Month, day, hours and minutes in the device's default locale, without the year; a new formatter
 * is built on each call.
 */
internal fun projectDateText(time: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(time))

/** One saved analysis draft: open it again, apply it as the episode's shots, or delete it. */
@Composable
internal fun DramaAnalysisDraftCardContent(
    draft: DramaAnalysisDraft,
    episode: DramaEpisode,
    analysisPreview: MutableState<DramaScriptAnalysisPreview?>,
    repository: VideoProjectRepository,
    project: VideoProject,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    analysisMessage: MutableState<String>,
    deletingAnalysisDraft: MutableState<DramaAnalysisDraft?>
) {
    // Tapping the card reopens its preview with draftId set, so saving from that preview replaces
    // this draft in saveAnalysisDraft instead of adding one. The mode is matched by label, and an
    // unknown label falls back to AI analysis.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable {
            analysisPreview.value = DramaScriptAnalysisPreview(
                mode = DramaScriptAnalysisMode.entries.firstOrNull { it.label == draft.analysisMode } ?: DramaScriptAnalysisMode.AI_ANALYSIS,
                sourceScript = draft.sourceScript,
                analysis = StoryboardAnalysis(draft.episodeTitle, draft.shots, warning = draft.warning),
                shots = draft.shots,
                structuredScript = draft.structuredScript,
                previousShotCount = episode.shots.size,
                promptTemplateId = draft.promptTemplateId,
                promptTemplateName = draft.promptTemplateName,
                promptTemplateContent = draft.promptTemplateContent,
                draftId = draft.id
            )
        }.padding(10.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(draft.name, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The shot count, then the template name, which is dropped when blank.
            Text(
                listOf("${draft.shots.size} 个分镜", draft.promptTemplateName).filter { it.isNotBlank() }.joinToString(" · "),
                color = textSecondary,
                fontSize = 10.sp
            )
        }
        // Applying goes through one updateEpisode with applyAnalysisDraft, so the shots and the
        // new version are written together.
        TextButton(
            onClick = {
                onWorkspaceChanged(repository.updateEpisode(project.id, episode.id) { applyAnalysisDraft(it, draft) })
                analysisMessage.value = "已应用「${draft.name}」，共 ${draft.shots.size} 个分镜"
            },
            content = ApplyAnalysisDraftLabel.Content
        )
        TextButton(onClick = { deletingAnalysisDraft.value = draft }, content = DeleteAnalysisDraftLabel.Content)
    }
}

/** Name and content of an analysis prompt; a new prompt gets its id when saved. */
@Composable
private fun PromptTemplateEditorDialog(
    template: DramaAnalysisPromptTemplate,
    onDismiss: () -> Unit,
    onSave: (DramaAnalysisPromptTemplate) -> Unit
) {
    // Keyed by template id, so opening another template reseeds both fields.
    val name = remember(template.id) { mutableStateOf(template.name) }
    val content = remember(template.id) { mutableStateOf(template.content) }
    // Save is enabled only when name and content are both non-blank; both are trimmed, a blank id
    // gets a UUID, and updatedAt is stamped.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (template.id.isBlank()) "新建分析提示词" else "编辑分析提示词") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("提示词名称") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = videoFieldColors())
                OutlinedTextField(value = content.value, onValueChange = { content.value = it }, label = { Text("提示词内容") }, minLines = 4, modifier = Modifier.fillMaxWidth(), colors = videoFieldColors())
                // The variables StoryboardAnalyzer fills in from the script, the project and its assets.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), content = { PromptEditorVariablesContent(listOf("{剧本内容}", "{项目设定}", "{角色素材}", "{场景素材}", "{道具素材}"), content).invoke(this) })
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.value.isNotBlank() && content.value.isNotBlank(),
                onClick = {
                    onSave(
                        template.copy(
                            id = template.id.ifBlank { UUID.randomUUID().toString() },
                            name = name.value.trim(),
                            content = content.value.trim(),
                            updatedAt = System.currentTimeMillis()
                        )
                    )
                }
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = CancelLabel.Content) }
    )
}

/** The generation prompts kept with the given reference images. */
internal fun materialPromptsOf(project: VideoProject, referenceAssetIds: List<String>): List<MaterialGenerationPrompt> =
    project.referenceAssets.filter { it.id in referenceAssetIds }.map { MaterialGenerationPrompt(it.name, it.generationPrompt) }

/** Imports picked images as reference assets of the project and adds them to the character or asset with targetId. */
internal fun importLibraryImages(repository: VideoProjectRepository, projectId: String, targetId: String, uris: List<Uri>): VideoWorkspace {
    // A project that no longer exists returns the freshly loaded workspace unchanged. Characters
    // are searched first: a character target names the images after the character with kind
    // "character", otherwise the asset's name is used with kind "project_asset".
    val project = repository.load().projects.firstOrNull { it.id == projectId } ?: return repository.load()
    val character = project.characters.firstOrNull { it.id == targetId }
    val asset = project.projectAssets.firstOrNull { it.id == targetId }
    // Uris that fail to import are dropped by mapNotNull; if none succeed, the workspace is
    // reloaded and returned without writing.
    val imported = uris.mapNotNull { repository.importReferenceAsset(it, character?.name ?: asset?.name.orEmpty(), if (character != null) "character" else "project_asset") }
    if (imported.isEmpty()) return repository.load()
    val ids = imported.map { it.id }
    // The new ids are appended to whichever character or asset has targetId, and distinctBy and
    // distinct keep an image from being listed twice. Example: a character with [r1] importing r1
    // and r2 ends with [r1, r2].
    return repository.upsertProject(
        project.copy(
            referenceAssets = (project.referenceAssets + imported).distinctBy { it.id },
            characters = project.characters.map { if (it.id == targetId) it.copy(referenceAssetIds = (it.referenceAssetIds + ids).distinct()) else it },
            projectAssets = project.projectAssets.map { if (it.id == targetId) it.copy(referenceAssetIds = (it.referenceAssetIds + ids).distinct()) else it }
        )
    )
}

/** The audio model's saved voices; a voice_id can also be typed when none fits. */
@Composable
private fun VoicePresetPickerDialog(voices: List<AudioVoicePreset>, currentVoiceId: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Keyed on the current voice, so each opening starts from the owner's present voice_id;
    // tapping a voice and typing both write this one holder, and save trims it.
    val voiceId = remember(currentVoiceId) { mutableStateOf(currentVoiceId) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择音色") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    OutlinedTextField(value = voiceId.value, onValueChange = { voiceId.value = it }, label = { Text("voice_id") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = videoFieldColors())
                }
                // With no saved voices, only the typed field can set a voice.
                if (voices.isEmpty()) {
                    item { Text("当前音频模型没有已保存的预设音色，可手动填写 voice_id", color = textSecondary, fontSize = 11.sp) }
                }
                items(voices, key = { it.voiceId }) { voice ->
                    Text(
                        listOf(voice.name.ifBlank { voice.voiceId }, voice.gender, voice.styleDescription).filter { it.isNotBlank() }.joinToString(" · "),
                        color = if (voice.voiceId == voiceId.value) textPrimary else textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth().clickable { voiceId.value = voice.voiceId }.padding(vertical = 6.dp)
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { onPick(voiceId.value.trim()) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss, content = CancelLabel.Content) }
    )
}

/** Plays a local video once it is prepared. */
@Composable
internal fun VideoPreviewDialog(title: String, path: String, onDismiss: () -> Unit) {
    // Tapping outside closes the dialog through onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().background(darkBackground2).padding(8.dp)) {
            Text(title, color = textPrimary, fontSize = 13.sp)
            // The factory builds the VideoView once, sets the path, and starts playback from the
            // prepared listener.
            AndroidView(
                factory = { VideoView(it).apply { setVideoPath(path); setOnPreparedListener { player -> player.start() } } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp)
            )
        }
    }
}
