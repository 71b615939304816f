package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.work.WorkManager
import com.calsatec.data.PauseBatch
import com.calsatec.data.ShortDramaAudioWorker
import com.calsatec.data.ShortDramaBatchWorker
import com.calsatec.data.ShotSpeechPlanner
import com.calsatec.data.VideoBatchExecutor
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.DramaEpisode
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.AccentGreen
import com.calsatec.ui.theme.AccentRed
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextTertiary
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The short-drama production actions the workspace's lambda classes call: queue shots as a batch
// for ShortDramaBatchWorker, run/pause/resume/retry a batch, merge a batch, and queue dubbing for
// ShortDramaAudioWorker.

internal fun batchStatusText(status: String): String = when (status) {
    "draft" -> "未生成"
    "queued" -> "排队中"
    "submitting" -> "提交中"
    "downloading" -> "下载中"
    "processing", "running" -> "生成中"
    "merging" -> "合并中"
    "paused" -> "已暂停"
    "completed" -> "已完成"
    "partial" -> "部分完成"
    "failed" -> "失败"
    "cancelled" -> "已取消"
    else -> status
}

internal fun batchStatusColor(status: String): Color = when (status) {
    "completed" -> AccentGreen
    "failed", "cancelled" -> AccentRed
    "queued", "submitting", "processing", "downloading", "running", "merging", "partial" -> Purple700
    else -> TextTertiary
}

/**
 * Saves the selected shots, in storyboard order, as a new queued batch of this episode and hands
 * it to ShortDramaBatchWorker. Nothing is queued while the preflight has errors.
 */
internal fun queueSelectedShots(
    episode: DramaEpisode,
    preflight: GenerationPreflight,
    selectedShots: List<StoryboardShot>,
    repository: VideoProjectRepository,
    project: VideoProject,
    batches: List<VideoGenerationBatch>,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    activeApi: MutableState<MotionApiConfig>,
    selectedShotIds: MutableState<Set<String>>,
    showPreflightConfirm: MutableState<Boolean>,
    workManager: WorkManager,
    runningBatchIds: MutableState<Set<String>>,
    autoMerge: Boolean = false,
    title: String = "",
): VideoGenerationBatch? {
    showPreflightConfirm.value = false
    if (!preflight.ready || selectedShots.isEmpty()) return null
    val batchIndex = batches.count { it.projectId == project.id && it.episodeId == episode.id } + 1
    val batch = VideoGenerationBatch(
        id = UUID.randomUUID().toString(),
        projectId = project.id,
        episodeId = episode.id,
        name = title.ifBlank { "批次$batchIndex" },
        shotIds = selectedShots.sortedBy { it.order }.map { it.id },
        status = "queued",
        autoMerge = autoMerge,
        apiConfigId = activeApi.value.id,
        modelName = activeApi.value.selectedModel,
    )
    onWorkspaceChanged(repository.saveBatch(batch))
    selectedShotIds.value = emptySet()
    runningBatchIds.value = runningBatchIds.value + batch.id
    ShortDramaBatchWorker.enqueue(workManager, project.id, batch.id)
    return batch
}

/** The workspace's queue button: the selected shots become a batch named title. */
internal fun shortDramaWorkspaceQueueNewVideoGeneration(
    project: VideoProject,
    episode: DramaEpisode?,
    context: Context,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    currentVideoApi: MutableState<out MotionApiConfig?>,
    scope: CoroutineScope,
    runningBatchIds: MutableState<Set<String>>,
    executor: VideoBatchExecutor,
    selectedShots: List<StoryboardShot>,
    title: String,
    autoMerge: Boolean,
) {
    if (episode == null) return
    val api = currentVideoApi.value
    if (api == null || api.selectedModel.isBlank()) {
        Toast.makeText(context, "请先配置视频 API 并选择模型", Toast.LENGTH_SHORT).show()
        return
    }
    val workspace = repository.load()
    queueSelectedShots(
        episode, GenerationPreflight(emptyList(), emptyList(), "", ""), selectedShots, repository, project,
        workspace.batches, onWorkspaceChanged, androidx.compose.runtime.mutableStateOf(api),
        androidx.compose.runtime.mutableStateOf(emptySet()), androidx.compose.runtime.mutableStateOf(false),
        WorkManager.getInstance(context), runningBatchIds, autoMerge, title,
    )
}

/**
 * Runs the batch in this scope. resume carries on where the batch stopped (polling its tasks,
 * downloading its results); otherwise failed shots are generated again.
 */
internal fun runBatch(
    scope: CoroutineScope,
    runningBatchIds: MutableState<Set<String>>,
    executor: VideoBatchExecutor,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    batchId: String,
    resume: Boolean,
) {
    if (batchId in runningBatchIds.value) return
    runningBatchIds.value = runningBatchIds.value + batchId
    scope.launch {
        try {
            onWorkspaceChanged(executor.execute(batchId = batchId, retryFailed = !resume, onWorkspaceChanged = onWorkspaceChanged))
        } finally {
            runningBatchIds.value = runningBatchIds.value - batchId
        }
    }
}

/** A running batch is paused (its work stopped, its cloud tasks kept); any other is queued again. */
internal fun onStartBatch(
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    batch: VideoGenerationBatch,
    workManager: WorkManager,
    runningBatchIds: MutableState<Set<String>>,
) {
    if (batch.status in setOf("queued", "submitting", "processing", "downloading", "running")) {
        workManager.cancelUniqueWork(ShortDramaBatchWorker.uniqueWorkName(batch.id))
        onWorkspaceChanged(repository.updateBatch(batch.id, PauseBatch))
        runningBatchIds.value = runningBatchIds.value - batch.id
        return
    }
    onWorkspaceChanged(repository.updateBatch(batch.id) { it.copy(status = "queued", updatedAt = System.currentTimeMillis()) })
    runningBatchIds.value = runningBatchIds.value + batch.id
    ShortDramaBatchWorker.enqueue(workManager, batch.projectId, batch.id)
}

internal fun onCancelBatch(
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    batch: VideoGenerationBatch,
    project: VideoProject,
    workManager: WorkManager,
    runningBatchIds: MutableState<Set<String>>,
) {
    workManager.cancelUniqueWork(ShortDramaBatchWorker.uniqueWorkName(batch.id))
    onWorkspaceChanged(repository.cancelBatch(batch.id))
    runningBatchIds.value = runningBatchIds.value - batch.id
}

internal fun onRetryFailedShots(
    batch: VideoGenerationBatch,
    project: VideoProject,
    workManager: WorkManager,
    runningBatchIds: MutableState<Set<String>>,
) {
    runningBatchIds.value = runningBatchIds.value + batch.id
    ShortDramaBatchWorker.enqueue(workManager, project.id, batch.id, retryFailed = true)
}

/** Looks again at the batch's cloud tasks and downloads what has finished. */
internal fun onRefreshBatchResults(
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    batch: VideoGenerationBatch,
    workManager: WorkManager,
    runningBatchIds: MutableState<Set<String>>,
) {
    onWorkspaceChanged(repository.load())
    if (batch.status in setOf("paused", "cancelled")) return
    runningBatchIds.value = runningBatchIds.value + batch.id
    ShortDramaBatchWorker.enqueue(workManager, batch.projectId, batch.id)
}

internal fun mergeBatchOutput(
    scope: CoroutineScope,
    mergingBatchIds: MutableState<Set<String>>,
    executor: VideoBatchExecutor,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    mergeMessage: MutableState<String>,
    batchId: String,
) {
    if (batchId in mergingBatchIds.value) return
    mergingBatchIds.value = mergingBatchIds.value + batchId
    mergeMessage.value = "正在合并批次视频"
    scope.launch {
        try {
            val workspace = executor.mergeBatch(batchId, onWorkspaceChanged) { mergeMessage.value = it }
            onWorkspaceChanged(workspace)
            val batch = workspace.batches.firstOrNull { it.id == batchId }
            mergeMessage.value = if (batch?.mergedVideoPath.isNullOrBlank()) "批次合并失败" else "批次合并完成"
        } finally {
            mergingBatchIds.value = mergingBatchIds.value - batchId
        }
    }
}

/**
 * Queues the shot's dubbing (one line when lineId is given) for ShortDramaAudioWorker; the ids
 * stay in the generating sets until the worker has stored its result.
 */
internal fun generateAudio(
    context: Context,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    project: VideoProject,
    selectedEpisodeId: String,
    workManager: WorkManager,
    activeAudioApi: MutableState<AudioApiConfig?>,
    generatingShotIds: MutableState<Set<String>?>,
    generatingLineIds: MutableState<Set<String>?>,
    audioMessage: MutableState<String>,
    shot: StoryboardShot,
    lineId: String = "",
) {
    val api = activeAudioApi.value
    if (api == null || api.selectedModel.isBlank()) {
        audioMessage.value = "请先在设置中配置云端音频服务并选择模型"
        Toast.makeText(context, audioMessage.value, Toast.LENGTH_SHORT).show()
        return
    }
    if (lineId.isBlank()) {
        generatingShotIds.value = generatingShotIds.value.orEmpty() + shot.id
    } else {
        generatingLineIds.value = generatingLineIds.value.orEmpty() + lineId
    }
    onWorkspaceChanged(repository.updateShot(project.id, selectedEpisodeId, shot.id) { it.copy(audioStatus = "generating", audioErrorMessage = "") })
    ShortDramaAudioWorker.enqueue(workManager, project.id, selectedEpisodeId, shot.id, if (lineId.isBlank()) emptySet() else setOf(lineId))
    audioMessage.value = if (lineId.isBlank()) "分镜配音已加入后台队列" else "单句配音已加入后台队列"
}

internal fun shortDramaWorkspaceGenerateShotAudio(
    shot: StoryboardShot,
    project: VideoProject,
    episode: DramaEpisode,
    currentAudioApi: AudioApiConfig,
    context: Context,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    scope: CoroutineScope,
) {
    generateAudio(
        context, onWorkspaceChanged, repository, project, episode.id, WorkManager.getInstance(context),
        androidx.compose.runtime.mutableStateOf(currentAudioApi), androidx.compose.runtime.mutableStateOf(emptySet()),
        androidx.compose.runtime.mutableStateOf(emptySet()), androidx.compose.runtime.mutableStateOf(""), shot,
    )
}

/** The speech line open in the line editor and the shot it belongs to; a new line has a blank id. */
internal data class EditLineTarget(val shotId: String, val line: ShotSpeechLine)

/** The shot id and the line id waiting for the delete confirmation (DeleteSpeechLineAction). */
internal typealias DeleteLineTarget = Pair<String, String>

/** Splits the shot's dialogue and narration into speech lines with the characters' voices. */
internal fun persistSyncedLines(
    project: VideoProject,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    selectedEpisodeId: String,
    shot: StoryboardShot,
) {
    val lines = ShotSpeechPlanner.fromShot(shot, project.characters, project.narratorVoiceProfileId)
    onWorkspaceChanged(repository.setShotSpeechLines(project.id, selectedEpisodeId, shot.id, lines))
}

/** Stores the edited line in place of original, or adds it at the end of the shot's lines. */
internal fun saveLine(
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    project: VideoProject,
    selectedEpisodeId: String,
    shot: StoryboardShot,
    original: ShotSpeechLine?,
    line: ShotSpeechLine,
) {
    val lines = if (original == null) shot.speechLines + line else shot.speechLines.map { if (it.id == original.id) line else it }
    onWorkspaceChanged(repository.setShotSpeechLines(project.id, selectedEpisodeId, shot.id, lines))
}

/** Splits the shot's text again; the new lines replace the edited ones. */
internal class RegenerateShotAction(
    private val shot: StoryboardShot,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val selectedEpisodeId: String,
) : () -> Unit {
    override fun invoke() {
        PersistSyncedLinesAction(shot, project, onWorkspaceChanged, repository, selectedEpisodeId).invoke()
    }
}

internal class EditLineAction(
    private val shot: StoryboardShot,
    private val editingLineTarget: MutableState<EditLineTarget?>,
) : (ShotSpeechLine) -> Unit {
    override fun invoke(line: ShotSpeechLine) {
        editingLineTarget.value = EditLineTarget(shot.id, line)
    }
}

internal class DeleteLineAction(
    private val shot: StoryboardShot,
    private val deletingLineTarget: MutableState<DeleteLineTarget?>,
) : (ShotSpeechLine) -> Unit {
    override fun invoke(line: ShotSpeechLine) {
        deletingLineTarget.value = shot.id to line.id
    }
}

/** Opens the preview of the speech request the shot's first line would send. */
internal class PreviewLineAction(
    private val shot: StoryboardShot,
    private val requestPreviewTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        requestPreviewTarget.value = shot.id
    }
}

/** The edited line replaces the line with its id, or is added at the end of the shot's lines. */
internal fun saveSpeechLine(
    repository: VideoProjectRepository,
    project: VideoProject,
    episode: DramaEpisode,
    target: EditLineTarget,
    line: ShotSpeechLine,
): VideoWorkspace {
    val shot = episode.shots.firstOrNull { it.id == target.shotId } ?: return repository.load()
    val lines = if (shot.speechLines.any { it.id == line.id && line.id.isNotBlank() }) {
        shot.speechLines.map { if (it.id == line.id) line else it }
    } else {
        shot.speechLines + line
    }
    return repository.setShotSpeechLines(project.id, episode.id, shot.id, lines)
}
