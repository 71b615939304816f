/*
 * Runs video generation batches shot by shot against a remote video API, then joins finished shot
 * videos into batch parts, combined parts, a whole-episode file and preset-sized timeline exports.
 * Methods read the workspace from VideoProjectRepository, write changes through its update methods
 * and hand each resulting workspace to onWorkspaceChanged, so callers follow progress as it is
 * stored. execute drives executeShot for each shot, which submits, polls and downloads, and
 * re-reads the batch status between steps so a pause or cancel stops further work. The merge and
 * export methods build index-aligned per-shot lists of video, voice and sound-effect paths, call
 * VideoMergeEngine, optionally mix background music and record the output on the episode, while
 * model success, failure and timing go to PreferencesManager.
 */
package com.calsatec.data

import android.content.Context
import com.calsatec.model.EpisodeOutputPreset
import com.calsatec.model.EpisodeOutputVersion
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.EpisodeTransition
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoPartOutput
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class VideoBatchExecutor(context: Context, private val repository: VideoProjectRepository, private val preferences: PreferencesManager) {
    /**
     * Only the application context is kept; it is what the merge engine, the downloader and the
     * capability lookup receive.
     */
    private val appContext = context.applicationContext

    /**
     * Runs or resumes one batch and returns the latest workspace, unchanged when the batch is
     * missing, paused or cancelled. Shots run one at a time in batch.shotIds order. Afterwards the
     * batch status is derived from the stored shot statuses, and mergeBatch runs when all shots
     * completed and autoMerge is set. retryFailed resets download counters and lets failed shots
     * run again.
     */
    suspend fun execute(
        batchId: String,
        retryFailed: Boolean = false,
        onWorkspaceChanged: (VideoWorkspace) -> Unit = {},
        onLog: (String) -> Unit = {}
    ): VideoWorkspace {
        var workspace = repository.load()
        val batch = workspace.batches.find { it.id == batchId } ?: return workspace
        if (batch.status in setOf("paused", "cancelled")) return workspace
        // Local logger: the raw message is turned into a user-facing line by
        // UserFacingGenerationLog, and null or blank lines are dropped entirely. Otherwise the
        // line is appended to the batch log in the repository, the new workspace is published, and
        // only then does onLog see it.
        fun log(message: String) {
            val userLog = UserFacingGenerationLog.videoLine(message)
            if (userLog.isNullOrBlank()) return
            onWorkspaceChanged(repository.appendBatchLog(batchId, userLog))
            onLog(userLog)
        }
        // A config with a blank model counts as missing, so the batch is marked failed with a
        // message and no shot is touched.
        val config = resolveConfig(batch)?.takeIf { it.selectedModel.isNotBlank() } ?: run {
            workspace = repository.updateBatch(batchId) { it.copy(status = "failed", lastMessage = "未配置视频 API Key", updatedAt = System.currentTimeMillis()) }
            onWorkspaceChanged(workspace)
            return workspace
        }
        // The status is read again from storage because a pause or cancel may have been saved
        // after the first load.
        if (repository.load().batches.find { it.id == batchId }?.status in setOf("paused", "cancelled")) return repository.load()
        // The estimate is keyed by base URL and model, the same keys that recordVideoModelResult
        // writes after each finished shot.
        val estimatedSeconds = preferences.estimatedVideoGenerationSeconds(config.baseUrl, config.selectedModel)
        // An existing startedAt above 0 is kept, so a resumed batch keeps its first start time;
        // only 0 or less is replaced with now.
        workspace = repository.updateBatch(batchId) {
            it.copy(
                status = "processing",
                startedAt = it.startedAt.takeIf { value -> value > 0 } ?: System.currentTimeMillis(),
                estimatedDurationSeconds = estimatedSeconds,
                updatedAt = System.currentTimeMillis()
            )
        }
        onWorkspaceChanged(workspace)
        // Stores the resolved config id and model on the batch, so a later resume resolves the
        // same config in resolveConfig.
        workspace = repository.updateBatch(batchId) { it.copy(apiConfigId = config.id, modelName = config.selectedModel, updatedAt = System.currentTimeMillis()) }
        onWorkspaceChanged(workspace)
        // Stops unless the stored batch reads processing after both updates, for example when a
        // pause was saved between them.
        if (workspace.batches.find { it.id == batchId }?.status != "processing") return workspace

        // Iterates the shot id list from the snapshot loaded at entry, while each pass reloads the
        // workspace so it works on the shot's latest stored state.
        for (shotId in batch.shotIds) {
            // Pause or cancel is checked before each shot; a shot that is already running is
            // stopped only by the checks inside executeShot.
            if (repository.load().batches.find { it.id == batchId }?.status in setOf("paused", "cancelled")) break
            val currentWorkspace = repository.load()
            // Shot ids that are no longer in the episode are skipped without a log line.
            val shot = findShot(currentWorkspace, batch, shotId) ?: continue
            if (shot.generationLocked) {
                log("镜头 ${shot.order + 1} 已锁定，跳过生成")
                continue
            }
            // A completed shot with a playable local file is done; a completed shot whose file
            // fails the check falls through and is downloaded again.
            if (shot.status == "completed" && VideoFileValidator.isPlayable(shot.resultVideoPath)) continue
            // Without retryFailed, a shot that has used up MAX_DOWNLOAD_RETRIES for a known task
            // and URL is left alone, e.g. downloadRetryCount 3 with a task id and a URL is
            // skipped.
            if (!retryFailed && shot.downloadRetryCount >= MAX_DOWNLOAD_RETRIES && shot.taskId.isNotBlank() && shot.resultVideoUrl.isNotBlank()) continue
            // A completed shot that reaches this point has a local file that is not playable, so it is downloaded again.
            val shotForExecution = when {
                // A retry starts the download counter again from 0; a shot whose task failed goes
                // without it, so a new task is submitted.
                retryFailed && shot.status == "failed" && shot.resultVideoUrl.isBlank() -> shot.copy(downloadRetryCount = 0, errorMessage = "", taskId = "", pollUrl = "")
                // Any other retry keeps taskId, pollUrl and resultVideoUrl, so executeShot resumes
                // polling or downloading instead of submitting again.
                retryFailed -> shot.copy(downloadRetryCount = 0, errorMessage = "")
                // The downloading status is stored before executeShot runs, and the local copy
                // matches it; because the URL is kept, executeShot skips submission and polling
                // and goes straight to the download.
                shot.status == "completed" && shot.resultVideoPath.isNotBlank() -> {
                    onWorkspaceChanged(repository.updateShot(batch.projectId, batch.episodeId, shot.id) {
                        it.copy(status = "downloading", resultVideoPath = "", errorMessage = "本地视频文件无法播放，正在重新下载")
                    })
                    shot.copy(
                        status = "downloading",
                        resultVideoPath = "",
                        errorMessage = "本地视频文件无法播放，正在重新下载"
                    )
                }
                else -> shot
            }
            // On a normal run of a batch that had already left the queued state, failed shots are
            // skipped. They still run when retryFailed is set, when the batch snapshot was queued,
            // or when a download retry count is recorded on the shot.
            if (shotForExecution.status == "failed" && !retryFailed && batch.status != "queued" && shotForExecution.downloadRetryCount == 0) continue
            // executeShot stores its own progress and returns nothing, so its outcome is read back
            // from storage below.
            executeShot(batch, shotForExecution, config, onWorkspaceChanged, ::log)
        }

        // Reloads so the final status reflects what executeShot stored for each shot.
        workspace = repository.load()
        if (workspace.batches.find { it.id == batchId }?.status in setOf("paused", "cancelled")) return workspace
        // Shots that are missing from the episode are dropped from the list instead of being
        // counted as failed.
        val statuses = batch.shotIds.mapNotNull { findShot(workspace, batch, it)?.status }
        // Example: completed, completed gives completed; completed, failed gives partial; failed,
        // downloading gives processing, so a shot waiting for a download retry or still on the
        // cloud keeps the batch open; failed, failed or an empty list gives failed, since the
        // all() check is guarded by isNotEmpty.
        val finalStatus = when {
            statuses.isNotEmpty() && statuses.all { it == "completed" } -> "completed"
            statuses.any { it == "completed" } -> "partial"
            statuses.any { it in ACTIVE_SHOT_STATES } -> "processing"
            else -> "failed"
        }
        workspace = repository.updateBatch(batchId) { it.copy(status = finalStatus, updatedAt = System.currentTimeMillis()) }
        onWorkspaceChanged(workspace)
        // Auto-merge fires only when every shot completed; a partial batch waits for an explicit
        // merge.
        if (finalStatus == "completed" && batch.autoMerge) {
            workspace = mergeBatch(batchId, onWorkspaceChanged, ::log)
        }
        return workspace
    }

    /**
     * Joins the batch's shot videos into one file, adds background music when the episode enables
     * it, marks the batch completed with mergedVideoPath and appends a VideoPartOutput to the
     * episode. The batch is marked failed instead when any shot is missing, not completed or has
     * no local path.
     */
    suspend fun mergeBatch(
        batchId: String,
        onWorkspaceChanged: (VideoWorkspace) -> Unit = {},
        onLog: (String) -> Unit = {}
    ): VideoWorkspace {
        val workspace = repository.load()
        val batch = workspace.batches.find { it.id == batchId } ?: return workspace
        val project = workspace.projects.find { it.id == batch.projectId } ?: return workspace
        val episode = project.episodes.find { it.id == batch.episodeId } ?: return workspace
        // Order comes from batch.shotIds, not from shot.order; ids not found in the episode are
        // dropped here and then caught by the size check below.
        val shots = batch.shotIds.mapNotNull { id -> episode.shots.find { it.id == id } }
        if (shots.size != batch.shotIds.size || shots.any { it.status != "completed" || it.resultVideoPath.isBlank() }) {
            return repository.updateBatch(batchId) { it.copy(status = "failed", lastMessage = "当前批次尚未全部完成", updatedAt = System.currentTimeMillis()) }.also(onWorkspaceChanged)
        }
        // merging is stored before the long merge call, so observers see the batch as busy while
        // it runs.
        onWorkspaceChanged(repository.updateBatch(batchId) { it.copy(status = "merging", updatedAt = System.currentTimeMillis()) })
        // The four per-shot lists are index-aligned; a shot without usable voice or sound effect
        // contributes an empty string instead of being left out.
        val mergeResult = VideoMergeEngine.merge(
            context = appContext,
            videoPaths = shots.map { it.resultVideoPath },
            audioPaths = shots.map(::generatedAudioPathForMerge),
            soundEffectPaths = shots.map(::soundEffectPathForMerge),
            soundEffectVolumes = shots.map { it.soundEffectVolume },
            outputKey = "batch_${batch.id}",
            onLog = { _, message -> onLog(message) }
        )
        // Music is mixed only after a successful merge with BGM enabled and a path set; otherwise
        // the merge result is used as it is.
        val fullResult = if (mergeResult.success && episode.bgmEnabled && episode.bgmPath.isNotBlank()) {
            VideoMergeEngine.mixBackgroundAudio(
                context = appContext,
                videoPath = mergeResult.outputPath,
                bgmPath = episode.bgmPath,
                bgmVolume = episode.bgmVolume,
                dialogueVolume = episode.dialogueVolume,
                outputKey = "batch_${batch.id}_final",
                onLog = { _, message -> onLog(message) }
            ).also {
                // When the mix wrote a new file, the intermediate merged file is deleted, and
                // delete errors are swallowed by runCatching. When the mix fails, the merged file
                // stays and fullResult carries the mix error.
                if (it.success && it.outputPath != mergeResult.outputPath) {
                    runCatching { java.io.File(mergeResult.outputPath).delete() }
                }
            }
        } else {
            mergeResult
        }
        if (!fullResult.success) {
            return repository.updateBatch(batchId) { it.copy(status = "failed", lastMessage = fullResult.error, updatedAt = System.currentTimeMillis()) }.also(onWorkspaceChanged)
        }
        onWorkspaceChanged(repository.updateBatch(batchId) { it.copy(status = "completed", mergedVideoPath = fullResult.outputPath, updatedAt = System.currentTimeMillis()) })
        // A blank batch id gets a random part id, and the part lists this batch as its only
        // source.
        val part = VideoPartOutput(batch.id.ifBlank { UUID.randomUUID().toString() }, batch.name, listOf(batch.id), batch.shotIds, fullResult.outputPath)
        // Each merge of the same batch appends another part; no existing part is replaced.
        val updated = repository.updateEpisode(batch.projectId, batch.episodeId) { ep -> ep.copy(partOutputs = ep.partOutputs + part, updatedAt = System.currentTimeMillis()) }
        onWorkspaceChanged(updated)
        return updated
    }

    /**
     * Merges the shots of several completed batches of one episode into a single combined part. It
     * returns the merge result rather than a workspace, and nothing is written when any check
     * fails. Shots are ordered by shot.order across all batches, not by the order in which batches
     * were selected.
     */
    suspend fun mergeSelectedBatches(
        projectId: String,
        episodeId: String,
        batchIds: List<String>,
        onWorkspaceChanged: (VideoWorkspace) -> Unit = {},
        onLog: (String) -> Unit = {}
    ): VideoMergeResult {
        // Duplicate ids are removed first, so the size check below compares like with like.
        val selectedIds = batchIds.distinct()
        if (selectedIds.isEmpty()) return VideoMergeResult(false, error = "请至少选择一个批次")

        val workspace = repository.load()
        // A batch that belongs to another project or episode is treated as not found.
        val batches = selectedIds.mapNotNull { batchId ->
            workspace.batches.find {
                it.id == batchId && it.projectId == projectId && it.episodeId == episodeId
            }
        }
        if (batches.size != selectedIds.size) {
            return VideoMergeResult(false, error = "部分所选批次已不存在")
        }
        if (batches.any { it.status != "completed" }) {
            return VideoMergeResult(false, error = "只能合并已经完成的批次")
        }
        val episode = workspace.projects.find { it.id == projectId }
            ?.episodes?.find { it.id == episodeId }
            ?: return VideoMergeResult(false, error = "未找到当前剧集")
        // A shot that appears in two batches is merged once, because the ids are collected into a
        // set.
        val shotIds = batches.flatMap { it.shotIds }.toSet()
        // Example: batch A holds shots with order 3 and 1 and batch B holds order 2, so the merged
        // order is 1, 2, 3.
        val shots = episode.shots.filter { it.id in shotIds }.sortedBy { it.order }
        if (
            shots.size != shotIds.size ||
            shots.any { it.status != "completed" || it.resultVideoPath.isBlank() }
        ) {
            return VideoMergeResult(false, error = "所选批次中仍有不可用的分镜视频")
        }

        // Each call uses a fresh random output key, so two runs with the same selection do not
        // share a key.
        val mergedShots = VideoMergeEngine.merge(
            context = appContext,
            videoPaths = shots.map { it.resultVideoPath },
            audioPaths = shots.map(::generatedAudioPathForMerge),
            soundEffectPaths = shots.map(::soundEffectPathForMerge),
            soundEffectVolumes = shots.map { it.soundEffectVolume },
            outputKey = "selected_${UUID.randomUUID()}",
            onLog = { _, message -> onLog(message) }
        )
        val finalResult = if (mergedShots.success && episode.bgmEnabled && episode.bgmPath.isNotBlank()) {
            VideoMergeEngine.mixBackgroundAudio(
                context = appContext,
                videoPath = mergedShots.outputPath,
                bgmPath = episode.bgmPath,
                bgmVolume = episode.bgmVolume,
                dialogueVolume = episode.dialogueVolume,
                outputKey = "selected_${UUID.randomUUID()}_final",
                onLog = { _, message -> onLog(message) }
            ).also {
                if (it.success && it.outputPath != mergedShots.outputPath) {
                    runCatching { java.io.File(mergedShots.outputPath).delete() }
                }
            }
        } else {
            mergedShots
        }
        // A failed merge or mix is returned without touching the episode.
        if (!finalResult.success) return finalResult

        // Part names are numbered from the current part count; with two parts already stored, the
        // new name ends in 3.
        val partNumber = episode.partOutputs.size + 1
        val part = VideoPartOutput(
            id = UUID.randomUUID().toString(),
            name = "组合分段$partNumber",
            batchIds = selectedIds,
            shotIds = shots.map { it.id },
            localPath = finalResult.outputPath
        )
        onWorkspaceChanged(
            repository.updateEpisode(projectId, episodeId) { current ->
                current.copy(
                    partOutputs = current.partOutputs + part,
                    updatedAt = System.currentTimeMillis()
                )
            }
        )
        return finalResult
    }

    /**
     * Merges every shot of the episode in shot.order into finalOutputPath, with optional music,
     * after SubtitleEngine confirms the shots are ready. Unlike exportEpisodeTimeline, it ignores
     * the output timeline, trims, transitions and presets and records no version.
     */
    suspend fun mergeEpisode(
        projectId: String,
        episodeId: String,
        onWorkspaceChanged: (VideoWorkspace) -> Unit = {},
        onLog: (String) -> Unit = {}
    ): VideoMergeResult {
        val episode = repository.load().projects.find { it.id == projectId }?.episodes?.find { it.id == episodeId } ?: return VideoMergeResult(false, error = "未找到当前剧集")
        val shots = episode.shots.sortedBy { it.order }
        val validation = SubtitleEngine.validateEpisode(shots, episode.subtitlesEnabled)
        // Validation errors are joined with a full-width semicolon into one message, and nothing
        // is merged.
        if (!validation.ready) return VideoMergeResult(false, error = validation.errors.joinToString("；"))
        val mergeResult = VideoMergeEngine.merge(
            context = appContext,
            videoPaths = shots.map { it.resultVideoPath },
            audioPaths = shots.map(::generatedAudioPathForMerge),
            soundEffectPaths = shots.map(::soundEffectPathForMerge),
            soundEffectVolumes = shots.map { it.soundEffectVolume },
            outputKey = "episode_$episodeId",
            onLog = { _, message -> onLog(message) }
        )
        val result = if (mergeResult.success && episode.bgmEnabled && episode.bgmPath.isNotBlank()) {
            VideoMergeEngine.mixBackgroundAudio(
                context = appContext,
                videoPath = mergeResult.outputPath,
                bgmPath = episode.bgmPath,
                bgmVolume = episode.bgmVolume,
                dialogueVolume = episode.dialogueVolume,
                outputKey = "episode_${episodeId}_final",
                onLog = { _, message -> onLog(message) }
            ).also {
                if (it.success && it.outputPath != mergeResult.outputPath) {
                    runCatching { java.io.File(mergeResult.outputPath).delete() }
                }
            }
        } else {
            mergeResult
        }
        if (result.success) {
            // An SRT failure is swallowed and leaves subtitlePath blank instead of failing the
            // merge; with subtitles disabled, the stored path is cleared.
            val subtitlePath = if (episode.subtitlesEnabled) runCatching { SubtitleEngine.writeEpisodeSrt(appContext, episodeId, shots) }.getOrDefault("") else ""
            onWorkspaceChanged(repository.updateEpisode(projectId, episodeId) { it.copy(finalOutputPath = result.outputPath, subtitlePath = subtitlePath, updatedAt = System.currentTimeMillis()) })
        }
        return result
    }

    /**
     * Stores the export state on the episode and forwards the same clamped progress to onProgress.
     * Progress 120 is stored and reported as 100, and -5 as 0. outputLogLines keeps only the
     * newest 100 messages, so 100 stored lines plus a new one drops the oldest.
     */
    internal fun persistProgress(
        projectId: String,
        episodeId: String,
        onWorkspaceChanged: (VideoWorkspace) -> Unit,
        onProgress: (Int, String) -> Unit,
        preset: String,
        progress: Int,
        message: String,
        status: String = "exporting"
    ) {
        onWorkspaceChanged(
            repository.updateEpisode(projectId, episodeId) {
                it.copy(
                    outputPreset = preset,
                    outputStatus = status,
                    outputProgress = progress.coerceIn(0, 100),
                    outputMessage = message,
                    outputLogLines = (it.outputLogLines + message).takeLast(100)
                )
            }
        )
        onProgress(progress.coerceIn(0, 100), message)
    }

    /**
     * Exports the episode's output timeline. It picks the enabled clips, validates subtitles,
     * computes trim ranges and effective clip lengths, and merges with transitions, optional
     * burned-in subtitles and preset scaling. It then mixes music, checks that the result is
     * playable, writes an SRT and stores a new EpisodeOutputVersion. Progress goes through
     * persistProgress, so the episode carries the export state, and failures after the merge are
     * stored as failed with progress 0.
     */
    suspend fun exportEpisodeTimeline(
        projectId: String,
        episodeId: String,
        preset: String,
        onWorkspaceChanged: (VideoWorkspace) -> Unit = {},
        onProgress: (progress: Int, message: String) -> Unit = { _, _ -> }
    ): VideoMergeResult {
        // A missing project and a missing episode return the same episode-not-found message.
        val project = repository.load().projects.find { it.id == projectId }
            ?: return VideoMergeResult(false, error = "未找到当前剧集")
        val episode = project.episodes.find { it.id == episodeId }
            ?: return VideoMergeResult(false, error = "未找到当前剧集")
        fun reportExportProgress(progress: Int, message: String, status: String = "exporting") =
            persistProgress(projectId, episodeId, onWorkspaceChanged, onProgress, preset, progress, message, status)
        val shotsById = episode.shots.associateBy { it.id }
        // With no saved timeline, every shot becomes a default clip in shot.order. Disabled clips
        // and clips whose shot is gone are then dropped, which keeps timeline, trims and
        // orderedShots the same length and index-aligned.
        val timeline = episode.outputTimeline.ifEmpty {
            episode.shots.sortedBy { it.order }.map { EpisodeTimelineClip(shotId = it.id) }
        }.filter { it.enabled && shotsById.containsKey(it.shotId) }
        val orderedShots = timeline.mapNotNull { shotsById[it.shotId] }
        val validation = SubtitleEngine.validateEpisode(orderedShots, episode.subtitlesEnabled)
        if (!validation.ready) return VideoMergeResult(false, error = validation.errors.joinToString("；"))
        reportExportProgress(1, "开始检查成片时间线")
        // A transition that is neither cut nor rendered by EpisodeTransition only produces a
        // warning at 3%, and the export continues.
        val missingTransition = timeline.any {
            it.transition != "cut" && !EpisodeTransition.isRendered(it.transition)
        }
        if (missingTransition) {
            reportExportProgress(3, "部分转场暂使用硬切兼容，请查看导出检查提醒")
        }
        // Each range is a start and an end in milliseconds, where an end of 0 means play to the
        // clip's end.
        val trims = timeline.map { clip ->
            val shot = shotsById.getValue(clip.shotId)
            // The length comes from the file metadata; when that is unreadable, it falls back to
            // durationSeconds, with at least 1 second.
            val duration = readMediaDurationMs(shot.resultVideoPath).takeIf { it > 0 }
                ?: shot.durationSeconds.coerceAtLeast(1) * 1000L
            // Example: a 5000 ms clip with trimStart 6000 gets start 4999. A trimEnd of 3000 is
            // not above that start and becomes 0, as does any end at or past 5000.
            val start = clip.trimStartMs.coerceIn(0L, (duration - 1).coerceAtLeast(0L))
            val end = clip.trimEndMs.takeIf { it > start && it < duration } ?: 0L
            start to end
        }
        // The effective length is end minus start when an end is set, else the full length minus
        // start, with at least 1 ms. Example: a 5000 ms clip with start 1000 and end 0 gives 4000;
        // with start 1000 and end 3000 it gives 2000. These lengths time the burned-in cues and
        // the SRT.
        val effectiveDurations = orderedShots.mapIndexed { index, shot ->
            val range = trims[index]
            ((if (range.second > range.first) range.second else readMediaDurationMs(shot.resultVideoPath).takeIf { it > 0 } ?: shot.durationSeconds.coerceAtLeast(1) * 1000L) - range.first)
                .coerceAtLeast(1L)
        }
        // Null for presets other than preview and social, and then no target size is passed to the
        // merge.
        val targetSize = exportSizeForPreset(project.defaultRatio, preset)
        val merged = VideoMergeEngine.merge(
            context = appContext,
            videoPaths = orderedShots.map { it.resultVideoPath },
            audioPaths = orderedShots.map(::generatedAudioPathForMerge),
            soundEffectPaths = orderedShots.map(::soundEffectPathForMerge),
            soundEffectVolumes = orderedShots.map { it.soundEffectVolume },
            trimRanges = trims,
            transitions = timeline.map { it.transition },
            transitionDurationsMs = timeline.map { it.transitionDurationMs },
            subtitleCuesByShot = when {
                // Cues are built only for burn-in; otherwise an empty list goes to the engine
                // together with burnSubtitles false.
                episode.subtitleBurnIn -> orderedShots.mapIndexed { index, shot ->
                    SubtitleEngine.buildShotCues(shot, effectiveDurations[index])
                }
                else -> emptyList()
            },
            burnSubtitles = episode.subtitleBurnIn,
            targetWidth = targetSize?.first,
            targetHeight = targetSize?.second,
            outputKey = "episode_${episodeId}_$preset",
            onLog = { progress, message ->
                reportExportProgress((progress * 0.78f).toInt().coerceAtLeast(4), message)
            }
        )
        val mixed = if (merged.success && episode.bgmEnabled && episode.bgmPath.isNotBlank()) {
            VideoMergeEngine.mixBackgroundAudio(
                context = appContext,
                videoPath = merged.outputPath,
                bgmPath = episode.bgmPath,
                bgmVolume = episode.bgmVolume,
                dialogueVolume = episode.dialogueVolume,
                outputKey = "episode_${episodeId}_${preset}_mix",
                onLog = ExportProgressRelay(this, projectId, episodeId, onWorkspaceChanged, onProgress, preset)
            ).also {
                if (it.success && it.outputPath != merged.outputPath) {
                    runCatching { java.io.File(merged.outputPath).delete() }
                }
            }
        } else merged
        // A blank engine error is replaced by a generic export-failed message before it is stored.
        if (!mixed.success) {
            val error = mixed.error.ifBlank { "成片导出失败" }
            reportExportProgress(0, error, "failed")
            return mixed
        }
        reportExportProgress(94, "正在生成字幕与导出记录")
        // As in mergeEpisode, an SRT failure yields a blank path; here the trimmed effective
        // lengths per shot id are passed, so subtitle timing follows the trims.
        val subtitlePath = if (episode.subtitlesEnabled) {
            runCatching {
                SubtitleEngine.writeEpisodeSrt(
                    appContext,
                    episodeId,
                    orderedShots,
                    orderedShots.mapIndexed { index, shot -> shot.id to effectiveDurations[index] }.toMap()
                )
            }.getOrDefault("")
        } else ""
        val outputFile = java.io.File(mixed.outputPath)
        // Checked after the SRT is written; a failure stores status failed and returns a new
        // failed result instead of the mix result.
        val playableCheck = validateExportedVideo(mixed.outputPath)
        if (!playableCheck.first) {
            val error = playableCheck.second.ifBlank { "导出文件无法播放或为空" }
            reportExportProgress(0, error, "failed")
            return VideoMergeResult(false, error = error)
        }
        // Audio is expected when the music file exists or any shot contributes voice or a sound
        // effect. A missing audio track then only raises a warning at 96% and does not fail the
        // export.
        val expectAudio = (episode.bgmEnabled && episode.bgmPath.isNotBlank() && File(episode.bgmPath).isFile) ||
            orderedShots.any { generatedAudioPathForMerge(it).isNotBlank() || soundEffectPathForMerge(it).isNotBlank() }
        if (expectAudio && !hasAudioTrack(mixed.outputPath)) {
            reportExportProgress(96, "提醒：成片文件未检测到音轨，请检查配音、音效或背景音乐是否成功合入")
        }
        val now = System.currentTimeMillis()
        // The version name is the preset label plus month-day hour:minute in the device locale.
        // The duration is read again from the output, and the size is 0 when the file is gone.
        val version = EpisodeOutputVersion(
            id = UUID.randomUUID().toString(),
            name = "${EpisodeOutputPreset.label(preset)} ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(now))}",
            localPath = mixed.outputPath,
            subtitlePath = subtitlePath,
            preset = preset,
            durationMs = readMediaDurationMs(mixed.outputPath),
            fileSizeBytes = if (outputFile.exists()) outputFile.length() else 0L,
            createdAt = now
        )
        onWorkspaceChanged(
            repository.updateEpisode(projectId, episodeId) {
                it.copy(
                    finalOutputPath = mixed.outputPath,
                    subtitlePath = subtitlePath,
                    outputVersions = listOf(version) + it.outputVersions,
                    outputPreset = preset,
                    outputStatus = "completed",
                    outputProgress = 100,
                    outputMessage = "成片导出完成",
                    updatedAt = now
                )
            }
        )
        // onProgress gets 100 directly, because the completed state was stored in the update above
        // rather than through persistProgress.
        onProgress(100, "成片导出完成")
        return mixed
    }

    /**
     * Returns the container duration in ms, or 0 for a blank path, a missing or non-numeric value,
     * or any exception; callers read 0 as unknown. The retriever is released in finally.
     */
    private fun readMediaDurationMs(path: String): Long {
        if (path.isBlank()) return 0L
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            retriever.release()
        }
    }

    /**
     * Passes only when the file exists, is not empty, reports a duration above 0 and yields a
     * frame near time 0 with a positive size. The second element carries the failure message and
     * is empty on success.
     */
    private fun validateExportedVideo(path: String): Pair<Boolean, String> {
        val file = java.io.File(path)
        if (path.isBlank() || !file.isFile || file.length() <= 0L) {
            return false to "成片导出失败：输出文件不存在或大小为 0"
        }
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val duration = retriever.extractMetadata(
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
            )?.toLongOrNull() ?: 0L
            val frame = retriever.getFrameAtTime(
                0L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            )
            when {
                duration <= 0L -> false to "成片导出失败：无法读取视频时长"
                frame == null || frame.width <= 0 || frame.height <= 0 -> {
                    false to "成片导出失败：无法读取视频首帧"
                }
                else -> true to ""
            }
        } catch (error: Exception) {
            false to "成片导出失败：文件不可播放（${error.message ?: "媒体解析异常"}）"
        } finally {
            retriever.release()
        }
    }

    /**
     * Turns a preset and an aspect ratio into a target width and height, with the preset's value
     * as the short edge. Example: social with 16:9 gives 1080 by 607 (607.5 truncated), and
     * preview with 9:16 gives 405 by 720. Unparsable or non-positive ratio parts fall back to 9
     * and 16, and the computed edge is at least 240, so preview with 1:10 gives 240 by 720 instead
     * of 72.
     */
    private fun exportSizeForPreset(ratio: String, preset: String): Pair<Int, Int>? {
        val shortEdge = when (preset) {
            "preview" -> 720
            "social" -> 1080
            else -> return null
        }
        val parts = ratio.split(":")
        val width = parts.getOrNull(0)?.toFloatOrNull()?.takeIf { it > 0f } ?: 9f
        val height = parts.getOrNull(1)?.toFloatOrNull()?.takeIf { it > 0f } ?: 16f
        return if (width >= height) {
            shortEdge to (shortEdge * height / width).toInt().coerceAtLeast(240)
        } else {
            (shortEdge * width / height).toInt().coerceAtLeast(240) to shortEdge
        }
    }

    /**
     * Returns the shot's voice path only when generated audio is enabled, its status is completed
     * and the file exists with content; otherwise it returns "" so the slot stays in the list but
     * carries no audio.
     */
    private fun generatedAudioPathForMerge(shot: StoryboardShot): String {
        return shot.audioPath
            .takeIf { shot.useGeneratedAudio && shot.audioStatus == "completed" && it.isNotBlank() && File(it).exists() && File(it).length() > 0L } ?: ""
    }

    /**
     * Sound effects follow the same file checks but have no status or enable flag, so any existing
     * non-empty file is used.
     */
    private fun soundEffectPathForMerge(shot: StoryboardShot): String {
        return shot.soundEffectPath
            .takeIf { it.isNotBlank() && java.io.File(it).exists() && java.io.File(it).length() > 0L } ?: ""
    }

    /**
     * Carries one shot through up to three stages, each skipped when its output already exists. It
     * submits when the shot has neither a URL nor a task id, polls when it has a task but no URL,
     * and then downloads. Outcomes are stored, not returned, and a pause or cancel is checked
     * before each poll and before and after the download.
     */
    private suspend fun executeShot(batch: VideoGenerationBatch, initialShot: StoryboardShot, config: MotionApiConfig, onWorkspaceChanged: (VideoWorkspace) -> Unit, onLog: (String) -> Unit) {
        // Errors are cleared and the model and config id are stamped first, so failShot later
        // looks up this same config.
        var shot = initialShot.copy(modelName = config.selectedModel, apiConfigId = config.id, errorMessage = "")
        val manifest = CapabilityRepository.get(appContext).load()
        val capability = EffectiveVideoCapabilityResolver.find(appContext, manifest, config.baseUrl, config.selectedModel)
        // update keeps the local variable and the stored shot in step; later copies build on the
        // local value.
        fun update(newShot: StoryboardShot) { shot = newShot; updateShot(batch, newShot, onWorkspaceChanged) }
        update(shot)
        onLog("分镜 ${shot.order}：${shot.title}")
        onLog("当前模型：${config.selectedModel}；云端服务已连接；能力档案：${capability?.id ?: "通用适配"}")
        if (shot.resultVideoUrl.isBlank() && shot.taskId.isBlank()) {
            update(shot.copy(status = "submitting"))
            onLog("正在准备视频参数")
            val project = repository.load().projects.find { it.id == batch.projectId }
            // Quick-video projects send only the assets that the prompt explicitly mentions; other
            // projects let the resolver pick references without that requirement. With no project
            // found, no references are sent.
            val isQuickVideo = project?.projectType == "quick_video"
            val referenceIds = project?.let {
                StoryboardReferenceResolver.resolve(it, shot, requireExplicitMentions = isQuickVideo)
            }.orEmpty()
            val assetMap = project?.referenceAssets.orEmpty().associateBy { it.id }
            val referenceAssets = referenceIds.mapNotNull { assetMap[it] }
            if (isQuickVideo && referenceAssets.isNotEmpty()) {
                onLog("视频生成已载入 ${referenceAssets.size} 个 @引用素材；未被 @引用的上传素材不会发送")
            }
            // When the project exists, its references are synced and narrowed to referenceIds
            // before prompt parameters are applied; otherwise parameters are applied to the raw
            // shot.
            val promptShot = project
                ?.let { normalizeStoryboardReferences(shot, it, referenceIds) }
                ?.let { StoryboardPromptComposer.applyPromptParameters(it, preserveSelectedParameters = isQuickVideo) }
                ?: StoryboardPromptComposer.applyPromptParameters(shot)
            val normalizedShot = VideoRequestPlanner.normalize(manifest, promptShot, config.selectedModel, config.baseUrl, onLog, resolvedCapability = capability, serverManaged = config.serverManaged)
            onLog(if (normalizedShot.durationMode == "auto") "最终提交时长：自动（不发送固定秒数，由云端模型决定）" else "最终提交时长：${normalizedShot.durationSeconds} 秒")
            if (referenceAssets.isNotEmpty()) {
                onLog("分镜 ${shot.order}：已载入 ${referenceAssets.size} 张角色/素材参考图（上限 9 张）")
            }
            val modelStats = preferences.getVideoModelRuntimeStats(config.baseUrl, config.selectedModel)
            // The key depends only on the batch and shot ids, so submitting the same shot again in
            // the same batch reuses it.
            val idempotencyKey = "${batch.id}-${shot.id}"
            val submit = VideoGenerationProtocol.submit(preferences, config, normalizedShot, referenceAssets, onLog, capability, modelStats.lastEndpoint, idempotencyKey)
            // Endpoint and response shape are recorded even when submission fails, so later calls
            // can pass modelStats.lastEndpoint.
            if (submit.endpoint.isNotBlank() || submit.responseShape.isNotBlank()) {
                preferences.recordVideoModelObservation(config.baseUrl, config.selectedModel, submit.endpoint, submit.responseShape)
            }
            if (!submit.success) {
                val error = VideoGenerationProtocol.actionableSubmitError(submit)
                onLog("提交失败：${error.replace('\n', ' ')}")
                failShot(batch, shot, error, onWorkspaceChanged)
                return
            }
            // A submit that already returned a video URL jumps to downloading at 96%; otherwise
            // the task is processing at 8% and is polled below.
            update(shot.copy(
                status = if (submit.videoUrl.isNotBlank()) "downloading" else "processing",
                taskId = submit.taskId,
                pollUrl = submit.pollUrl,
                progress = if (submit.videoUrl.isNotBlank()) 0.96f else 0.08f,
                resultVideoUrl = submit.videoUrl
            ))
        }
        // A shot that reaches this point without a URL needs a task id; stored state with neither
        // one ends as failed.
        if (shot.resultVideoUrl.isBlank()) {
            if (shot.taskId.isBlank()) {
                failShot(batch, shot, "任务缺少任务 ID，无法继续查询", onWorkspaceChanged)
                return
            }
            onLog("分镜 ${shot.order} 已提交，开始查询任务")
            // At most 180 polls, 5 seconds apart, about 15 minutes, with no wait after the last
            // one.
            for (poll in 0 until MAX_POLL_ATTEMPTS) {
                val latestStatus = repository.load().batches.find { it.id == batch.id }?.status
                if (latestStatus in setOf("paused", "cancelled")) {
                    onLog(if (latestStatus == "paused") "任务已暂停，保留当前云端任务" else "任务已取消本地跟踪")
                    return
                }
                val result = VideoGenerationProtocol.pollOnce(preferences, config, shot.taskId, shot.pollUrl, onLog, capability)
                if (result.endpoint.isNotBlank() || result.responseShape.isNotBlank()) {
                    preferences.recordVideoModelObservation(config.baseUrl, config.selectedModel, result.endpoint, result.responseShape)
                }
                // A changed poll URL from the server is stored, so a later resume polls the new
                // address.
                if (result.pollUrl.isNotBlank() && result.pollUrl != shot.pollUrl) {
                    update(shot.copy(pollUrl = result.pollUrl))
                    onLog("已记住可用的任务查询地址")
                }
                // Negative estimates are ignored, and only a changed value is written.
                if (result.estimatedRemainingSeconds >= 0 && result.estimatedRemainingSeconds != shot.estimatedRemainingSeconds) {
                    update(shot.copy(estimatedRemainingSeconds = result.estimatedRemainingSeconds))
                }
                if (result.progress >= 0f) {
                    // Server progress is in percent; it is scaled to 0..1 and held between the
                    // current value and 0.98, so it never moves backward and 1 is left for the
                    // download. Example: from 0.08, a reading of 50 gives 0.5, a reading of 5
                    // keeps 0.08, and 100 gives 0.98.
                    val nextProgress = (result.progress / 100f).coerceIn(shot.progress, 0.98f)
                    if (nextProgress != shot.progress) update(shot.copy(progress = nextProgress))
                }
                if (result.state == "completed") {
                    // Set only locally; it is stored by the downloading update after the loop.
                    shot = shot.copy(progress = 0.98f, estimatedRemainingSeconds = -1, resultVideoUrl = result.videoUrl)
                    break
                }
                if (result.state == "failed") {
                    onLog("查询失败：${result.message.replace('\n', ' ')}")
                    failShot(batch, shot, result.message, onWorkspaceChanged)
                    return
                }
                if (poll < MAX_POLL_ATTEMPTS - 1) kotlinx.coroutines.delay(POLL_INTERVAL_MS)
            }
            // Running out of polls is not a failure: the shot stays processing with its task id,
            // so a later execute resumes polling.
            if (shot.resultVideoUrl.isBlank()) {
                update(shot.copy(status = "processing", errorMessage = "任务仍在云端处理中，可点击继续查询"))
                return
            }
        }
        // Status is checked after this write, so a paused shot can remain stored as downloading
        // with its URL, and a resume then downloads without polling.
        update(shot.copy(status = "downloading"))
        val latestStatus = repository.load().batches.find { it.id == batch.id }?.status
        if (latestStatus in setOf("paused", "cancelled")) return
        // The file is keyed by task id, or by shot id when there is no task.
        val path = VideoGenerationProtocol.download(appContext, config, shot.resultVideoUrl, shot.taskId.ifBlank { shot.id }, onLog)
        // A missing or unplayable file counts as one download failure; the shot turns failed at
        // MAX_DOWNLOAD_RETRIES and stays downloading before that. Example: a count of 1 becomes 2,
        // shown as 2/3; a count of 2 becomes 3 and the shot fails.
        if (path == null || !VideoFileValidator.isPlayable(path)) {
            if (path != null) runCatching { File(path).delete() }
            val currentShot = shot
            val retryCount = currentShot.downloadRetryCount + 1
            val permanentlyFailed = retryCount >= MAX_DOWNLOAD_RETRIES
            update(currentShot.copy(
                status = if (permanentlyFailed) "failed" else "downloading",
                progress = 0.98f,
                estimatedRemainingSeconds = -1,
                resultVideoPath = "",
                downloadRetryCount = retryCount,
                errorMessage = if (permanentlyFailed) "下载失败，已停止自动重试，请点击重试" else "生成成功，结果下载暂时失败，后台将自动重试（$retryCount/$MAX_DOWNLOAD_RETRIES）"
            ))
            return
        }
        // A pause or cancel during the download discards the fresh file and leaves the shot stored
        // as downloading.
        val finalLatestStatus = repository.load().batches.find { it.id == batch.id }?.status
        if (finalLatestStatus in setOf("paused", "cancelled")) {
            runCatching { File(path).delete() }
            return
        }
        val candidate = ShotVideoCandidate(
            UUID.randomUUID().toString(), "候选 ${shot.videoCandidates.size + 1}", shot.resultVideoUrl,
            path, config.selectedModel, config.id, shot.ratio, shot.resolution, shot.durationSeconds
        )
        // Candidates are deduplicated by local path, or by URL when the path is blank, and the
        // first occurrence is kept.
        val candidates = (shot.videoCandidates + candidate)
            .distinctBy { it.videoPath.ifBlank { it.videoUrl } }
        // An earlier adopted candidate that is still in the list stays adopted; otherwise the new
        // download is adopted. The shot's result URL, path and model are then taken from the
        // adopted candidate.
        val adopted = candidates.find { it.id == shot.adoptedCandidateId } ?: candidate
        update(shot.copy(
            status = "completed", progress = 1f,
            estimatedRemainingSeconds = -1,
            modelName = adopted.modelName.ifBlank { config.selectedModel },
            resultVideoUrl = adopted.videoUrl,
            resultVideoPath = adopted.videoPath,
            downloadRetryCount = 0,
            videoCandidates = candidates,
            adoptedCandidateId = adopted.id,
            errorMessage = ""
        ))
        val observedAt = System.currentTimeMillis()
        // Elapsed time runs from the batch start, or from its creation when startedAt in the
        // snapshot passed in is 0, not from this shot's start.
        val startedAt = batch.startedAt.takeIf { it > 0 } ?: batch.createdAt
        val elapsedMs = observedAt - startedAt
        preferences.recordVideoModelResult(config.baseUrl, config.selectedModel, true, durationMs = elapsedMs.coerceAtLeast(0L))
        preferences.recordVideoModelCapabilitySuccess(
            baseUrl = config.baseUrl,
            modelName = config.selectedModel,
            ratio = shot.ratio,
            resolution = shot.resolution,
            durationSeconds = shot.durationSeconds,
            inputModes = buildList {
                // Example: two reference assets and a first-frame asset give image, multi_image
                // and first_frame, while a shot with no references or frames reports text only.
                if (shot.referenceAssetIds.isNotEmpty() || shot.characterIds.isNotEmpty() || shot.projectAssetIds.isNotEmpty()) add("image")
                if (shot.referenceAssetIds.size > 1) add("multi_image")
                if (shot.firstFrameReferenceAssetId.isNotBlank()) add("first_frame")
                if (shot.lastFrameReferenceAssetId.isNotBlank()) add("last_frame")
                if (isEmpty()) add("text")
            },
            nativeAudio = if (shot.audioMode == "原生声音") hasAudioTrack(path) else null
        )
        val modelStats = preferences.getVideoModelRuntimeStats(config.baseUrl, config.selectedModel)
        preferences.recordModelRuntimeResult("video", config.baseUrl, config.selectedModel, true, config.provider, modelStats.lastEndpoint, modelStats.lastResponseShape, durationMs = elapsedMs.coerceAtLeast(0L))
        onLog("分镜 ${shot.order} 已完成")
    }

    /**
     * Writes the given shot over the stored one as a whole: the update lambda ignores the stored
     * value, so any field changed in storage since this copy was taken is replaced.
     */
    private fun updateShot(
        batch: VideoGenerationBatch,
        shot: StoryboardShot,
        onWorkspaceChanged: (VideoWorkspace) -> Unit
    ) {
        onWorkspaceChanged(
            repository.updateShot(batch.projectId, batch.episodeId, shot.id) { shot }
        )
    }

    /**
     * syncReferences runs first, and its reference list is then overwritten with the requested
     * ids, so the shot carries exactly the resolved references.
     */
    private fun normalizeStoryboardReferences(
        shot: StoryboardShot,
        project: VideoProject,
        requestedAssetIds: List<String>
    ): StoryboardShot {
        return StoryboardPromptComposer.syncReferences(shot, project)
            .copy(referenceAssetIds = requestedAssetIds)
    }

    private fun promptTokenRegex(token: String): Regex =
        Regex("${Regex.escape(token)}(?=\\s|$|[，。,.！？!?；;：:])")

    private fun containsPromptToken(prompt: String, token: String): Boolean =
        promptTokenRegex(token).containsMatchIn(prompt)

    private fun replacePromptToken(prompt: String, token: String, replacement: String): String =
        prompt.replace(promptTokenRegex(token), replacement)

    /**
     * Records the failure under the config with the shot's apiConfigId, or under the current
     * config when that id is missing, then stores the shot as failed with progress 0. A blank
     * message is stored as a generic failure text. With no config found, only the shot is updated.
     */
    private fun failShot(
        batch: VideoGenerationBatch,
        shot: StoryboardShot,
        message: String,
        onWorkspaceChanged: (VideoWorkspace) -> Unit
    ) {
        val failedConfig = preferences.getMotionApiConfigs().firstOrNull { it.id == shot.apiConfigId }
            ?: preferences.getCurrentMotionApi()
        failedConfig?.let {
            val model = shot.modelName.ifBlank { it.selectedModel }
            preferences.recordVideoModelResult(it.baseUrl, model, false, message)
            val modelStats = preferences.getVideoModelRuntimeStats(it.baseUrl, model)
            preferences.recordModelRuntimeResult("video", it.baseUrl, model, false, it.provider, modelStats.lastEndpoint, modelStats.lastResponseShape, message)
        }
        updateShot(
            batch,
            shot.copy(status = "failed", progress = 0f, estimatedRemainingSeconds = -1, errorMessage = message.ifBlank { "生成失败" }),
            onWorkspaceChanged
        )
    }

    /**
     * Prefers the config saved under the batch's apiConfigId, then the current one, and returns
     * null when neither exists. A non-blank model on the batch overrides the config's model.
     */
    private fun resolveConfig(batch: VideoGenerationBatch): MotionApiConfig? {
        val saved = preferences.getMotionApiConfigs().firstOrNull { it.id == batch.apiConfigId }
            ?: preferences.getCurrentMotionApi() ?: return null
        return saved.copy(selectedModel = batch.modelName.ifBlank { saved.selectedModel })
    }

    /**
     * Null when the project, the episode or the shot is missing.
     */
    private fun findShot(workspace: VideoWorkspace, batch: VideoGenerationBatch, shotId: String): StoryboardShot? {
        return workspace.projects.find { it.id == batch.projectId }
            ?.episodes?.find { it.id == batch.episodeId }
            ?.shots?.find { it.id == shotId }
    }

    /**
     * True when any track's MIME type starts with audio/. A blank path or any extractor error
     * gives false, and the extractor is released in finally.
     */
    private fun hasAudioTrack(path: String): Boolean {
        if (path.isBlank()) return false
        val extractor = android.media.MediaExtractor()
        return try {
            extractor.setDataSource(path)
            (0 until extractor.trackCount).any { index ->
                extractor.getTrackFormat(index).getString(android.media.MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            }
        } catch (_: Exception) {
            false
        } finally {
            extractor.release()
        }
    }

    companion object {
        /**
         * Download attempts per task before a shot turns failed; execute also checks it before it
         * runs a shot again.
         */
        const val MAX_DOWNLOAD_RETRIES = 3
        private const val POLL_INTERVAL_MS = 5_000L
        private const val MAX_POLL_ATTEMPTS = 180
        /**
         * Shot states that keep a batch at processing in execute's final status.
         */
        private val ACTIVE_SHOT_STATES = setOf("queued", "submitting", "processing", "downloading")
    }
}
