/*
 * Keeps one account's video workspace (projects, episodes, shots, assets, batches) in a JSON file
 * with a .lastgood copy. load() reads the primary file or the backup, adds orphaned shot videos,
 * normalizes to schema 15 and writes back changes. Edits build a new snapshot with copy(). save()
 * merges that snapshot by id with the file, while removals and episode updates write it directly
 * so the merge cannot restore them. All file access holds the instance monitor,
 * PROCESS_WORKSPACE_LOCK and a channel lock on the lock file, in that order. Media files go only
 * after a successful write, once no entry names them.
 */
package com.calsatec.data

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.google.gson.Gson
import com.calsatec.model.VideoWorkspace
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import kotlin.io.use
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject
import java.security.MessageDigest
import com.calsatec.model.EpisodeOutputPreset
import com.calsatec.model.EpisodeOutputStatus
import com.calsatec.model.ProjectAssetCategory
import com.calsatec.model.ShotLipSyncMode
import com.calsatec.model.ShotReviewStatus
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.SpeechLineAudioStatus
import com.calsatec.model.StoryboardVideoPromptField
import com.calsatec.model.VideoAudioMode
import java.util.UUID
import com.google.gson.GsonBuilder
import com.calsatec.model.DramaCharacter
import com.calsatec.model.ProjectAsset
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.VideoPartOutput
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.EpisodeTransition
import android.net.Uri
import android.provider.OpenableColumns
import java.io.FileOutputStream

/**
 * Instances cache no workspace: every public method reads the file again through load(), so a
 * VideoWorkspace returned by one call is a snapshot that later calls do not update.
 */
class VideoProjectRepository(context: Context) {
    /**
     * The application context holds no reference to the caller's Activity or Service, so the
     * repository can outlive the component that built it.
     */
    private val appContext = context.applicationContext
    /**
     * The same Gson instance parses in readWorkspaceFile and serializes in writeWorkspaceLocked,
     * so both directions use one mapping of the model classes.
     */
    private val gson = Gson()
    // The workspace JSON and its .lastgood backup live under the account's
    // own storage directory.
    private val accountRoot = AccountStorage.directory(appContext, "video")
    /**
     * AtomicFile keeps the previous contents readable until finishWrite commits, and failWrite
     * rolls a partial write back; baseFile is the committed JSON that load() and save() read.
     */
    private val atomicFile = AtomicFile(File(accountRoot, "video_workspace.json"))
    /**
     * Refreshed from the committed file after every successful write; load() and save() fall back
     * to it when the primary is missing, empty or unparsable.
     */
    private val lastGoodFile = File(accountRoot, "video_workspace.json.lastgood")
    /**
     * Holds no data; it only carries the exclusive FileChannel lock that keeps other processes out
     * while the workspace is read or rewritten.
     */
    private val workspaceLockFile = File(accountRoot, WORKSPACE_LOCK_FILE)

    init {
        // One-time adoption of the pre-AccountStorage workspace; copy
        // failures are ignored.
        claimLegacyWorkspace()
    }

    /**
     * Adopts the workspace from the old location in filesDir, and only while this account has no
     * primary file yet. The owner stored in shared preferences decides who may adopt it: with no
     * recorded owner, the first account whose repository is built takes the file and becomes the
     * owner, so every later account with a different key returns early.
     */
    private fun claimLegacyWorkspace() {
        if (atomicFile.baseFile.exists()) return
        val legacyWorkspace = File(appContext.filesDir, "video_workspace.json")
        if (!legacyWorkspace.isFile) return
        val prefs = appContext.getSharedPreferences("calsatec_prefs", Context.MODE_PRIVATE)
        val currentAccountKey = AccountStorage.accountKey(appContext)
        val legacyOwner = prefs.getString("legacy_video_workspace_owner", null)
        // A known different account must never inherit this global file.
        if (legacyOwner != null && legacyOwner != currentAccountKey) return
        accountRoot.mkdirs()
        // copyTo without overwrite would throw on an existing target, which the first check rules
        // out for the primary; any failure is swallowed, and load() then falls back to the backup
        // or to recovery.
        runCatching { legacyWorkspace.copyTo(atomicFile.baseFile) }
        val legacyBackup = File(appContext.filesDir, "video_workspace.json.lastgood").takeIf { it.isFile }
        // The backup is copied on its own, so a legacy install with only a primary file still gets
        // adopted.
        if (legacyBackup != null) runCatching { legacyBackup.copyTo(lastGoodFile) }
        // The owner is recorded even when a copy failed, which keeps any other account from
        // claiming the same global file later.
        prefs.edit()
            .putString("legacy_video_workspace_owner", currentAccountKey)
            .apply()
    }

    /**
     * Both files are parsed on every call and the primary wins when it parses. Methods that
     * already hold the instance monitor and PROCESS_WORKSPACE_LOCK call load() again, which JVM
     * monitors allow because they are re-entrant. The process lock keeps two threads of this
     * process from asking the channel for overlapping locks at once, which FileChannel.lock
     * rejects with OverlappingFileLockException instead of waiting.
     */
    @Synchronized
    fun load(): VideoWorkspace = synchronized(PROCESS_WORKSPACE_LOCK) {
        withWorkspaceFileLock {
            val primary = readWorkspaceFile(atomicFile.baseFile)
            val backup = readWorkspaceFile(lastGoodFile)
            // Example: a primary truncated to 0 bytes and a valid backup give source = backup and
            // primary == null, so the normalized backup is written back as the new primary below.
            val source = primary ?: backup

            if (source == null) {
                // When neither file yields a workspace, both are left as they are and only logged,
                // so an unparsable file is not replaced by this load.
                if (atomicFile.baseFile.exists() || lastGoodFile.exists()) {
                    Log.e(ASSET_TRACE_TAG, "video workspace could not be parsed; preserving files and rebuilding from local results")
                }
                // The return leaves load() itself because withWorkspaceFileLock is inline. Nothing
                // is written on this path; the recovered shots exist only in the returned snapshot
                // until a caller saves.
                return recoverLocalVideoResultsSafe(VideoWorkspace())
            }

            // Recover local results, then normalize; the result is written back
            // when anything changed or the primary file could not be read.
            val workspace = normalizeWorkspace(recoverLocalVideoResultsSafe(source))
            // Data-class equality decides the write-back. Recovered files and normalization that
            // fills blank ids with random UUIDs both make the snapshots differ, so such a file is
            // rewritten once and compares equal on the next load.
            if (source != workspace || primary == null) {
                writeWorkspaceLocked(workspace)
            }
            workspace
        }
    }

    /**
     * Returns null for a missing, empty or unparsable file, and also when the parsed workspace has
     * a null projects or batches list, such as a file storing JSON null there; every exception is
     * logged and turned into null so callers can fall back to the other file.
     */
    private fun readWorkspaceFile(file: File): VideoWorkspace? = runCatching {
        if (!file.isFile || file.length() <= 0L) return@runCatching null
        file.bufferedReader(Charsets.UTF_8).use { reader ->
            gson.fromJson(reader, VideoWorkspace::class.java)
        }?.takeIf { it.projects != null && it.batches != null }
    }.onFailure {
        Log.e(ASSET_TRACE_TAG, "failed to read ${file.name}", it)
    }.getOrNull()

    /**
     * Runs block while holding an exclusive lock on the lock file; lock() waits until no other
     * process holds it. Both use calls release the lock and close the file even when block throws
     * or returns early. Callers must already hold PROCESS_WORKSPACE_LOCK, and nothing run inside
     * block may call load() or save(), because they would ask the same JVM for an overlapping lock
     * a second time.
     */
    @Throws(IOException::class)
    private inline fun <T> withWorkspaceFileLock(block: () -> T): T {
        workspaceLockFile.parentFile?.mkdirs()
        RandomAccessFile(workspaceLockFile, "rw").use { raf ->
            raf.channel.lock().use { return block() }
        }
    }

    /**
     * Turns shot videos that sit in the account's video_projects directory but are named by no
     * shot result, candidate, output version or part output into one synthetic project with one
     * episode, plus one completed shot and one completed batch per file. All ids derive from
     * SHA-256 of keys, paths and timestamps, so the same orphaned files give the same ids on every
     * load. Once written back, the recovered paths count as known and are no longer candidates.
     */
    private fun recoverLocalVideoResultsSafe(workspace: VideoWorkspace): VideoWorkspace {
        val videoDirectory = AccountStorage.directory(appContext, "video_projects")
        // Paths are compared in canonical form, so a path reached through a symlink or a ..
        // segment still counts as known; blank paths are removed before canonicalPath, which would
        // resolve an empty string to the working directory.
        val knownPaths = workspace.projects
            .flatMap { project ->
                project.episodes.flatMap { episode ->
                    episode.shots.flatMap { shot -> listOf(shot.resultVideoPath) + shot.videoCandidates.map { it.videoPath } } +
                        episode.outputVersions.map { it.localPath } +
                        episode.partOutputs.map { it.localPath }
                }
            }
            .filter { it.isNotBlank() }
            .mapNotNull { path -> runCatching { File(path).canonicalPath }.getOrNull() }
            .toSet()
        // Only shot_*.mp4 files of at least 64 KB that have not been modified for 30 seconds are candidates.
        val recoverableFiles = (videoDirectory.listFiles() ?: emptyArray())
            .filter { file ->
                file.isFile &&
                    file.length() >= 64 * 1024L &&
                    System.currentTimeMillis() - file.lastModified() >= 30_000 &&
                    file.name.startsWith("shot_") &&
                    file.extension.equals("mp4", ignoreCase = true)
            }
            .mapNotNull { file ->
                val canonicalPath = runCatching { file.canonicalPath }.getOrNull() ?: return@mapNotNull null
                if (canonicalPath in knownPaths) return@mapNotNull null
                val shotName = file.name.removePrefix("shot_").removeSuffix(".mp4")
                // The shot key is the file name without its last "_" suffix.
                val shotKey = if (shotName.lastIndexOf('_') > 0) shotName.substringBeforeLast('_') else shotName
                // Each triple holds canonical path, shot key and modification time. Example:
                // shot_abc_1700.mp4 gives shotName abc_1700 and key abc; shot__x.mp4 gives _x,
                // whose only underscore sits at index 0, so the whole name stays the key.
                Triple(canonicalPath, shotKey, file.lastModified())
            }
        // Returning the same instance lets load() see no change from recovery when nothing
        // qualifies.
        if (recoverableFiles.isEmpty()) return workspace
        // Example: two files with keys a and b modified at 10 and 20 hash the text a:10|b:20, and
        // the first 20 hex digits of that digest form the id suffix; touching a file changes its
        // timestamp and therefore the id.
        val projectId = "recovered_project_${sha256(recoverableFiles.joinToString("|") { "${it.second}:${it.third}" }).take(20)}"
        // If exactly this set of files was recovered before, nothing is added, so repeated loads
        // never duplicate the project.
        if (workspace.projects.any { it.id == projectId }) return workspace
        val episodeId = "recovered_episode_${sha256(projectId).take(20)}"
        // Shots follow the order File.listFiles returned, which is not guaranteed to be sorted;
        // order and title numbers here are 1-based.
        val shots = recoverableFiles.mapIndexed { index, (path, shotKey, updatedAt) ->
            StoryboardShot(
                id = "recovered_shot_${sha256(path).take(20)}",
                order = index + 1,
                title = "Recovered video ${index + 1}",
                visualPrompt = "Recovered local video file",
                resultVideoPath = path,
                status = "completed",
                sourceShotKey = shotKey,
                taskId = "Recovered task",
                progress = 1.0f,
                updatedAt = updatedAt
            )
        }
        // maxOf and minOf cannot throw here, because an empty file list returned earlier.
        val recoveredAt = shots.maxOf { it.updatedAt }
        val episode = DramaEpisode(
            id = episodeId,
            title = "Recovered videos",
            createdAt = shots.minOf { it.updatedAt },
            updatedAt = recoveredAt,
            shots = shots
        )
        // Typed quick_video, a value normalizeWorkspace accepts as stored, so the type is not
        // migrated later.
        val project = VideoProject(
            id = projectId,
            title = "Recovered video history",
            projectType = "quick_video",
            createdAt = episode.createdAt,
            updatedAt = episode.updatedAt,
            episodes = listOf(episode)
        )
        // One completed batch per shot makes each recovered file appear as its own finished task;
        // ids hash the project and shot ids and therefore stay stable across loads.
        val recoveredBatches = shots.map { shot ->
            VideoGenerationBatch(
                id = "recovered_batch_${sha256("$projectId|${shot.id}").take(20)}",
                projectId = projectId,
                episodeId = episodeId,
                name = "Recovered video task",
                shotIds = listOf(shot.id),
                status = "completed",
                startedAt = shot.updatedAt,
                taskId = "Recovered task",
                lastMessage = "Recovered from local video file",
                createdAt = shot.updatedAt,
                updatedAt = shot.updatedAt
            )
        }
        // Recovered entries are appended after the existing projects and batches; nothing already
        // present is changed.
        return workspace.copy(
            projects = workspace.projects + project,
            batches = workspace.batches + recoveredBatches
        )
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes: 64 characters, of which the callers
     * above keep the first 20.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }

    // Fills missing values of stored workspaces with defaults, migrates older schema versions
    // and returns the workspace at schema version 15.
    private fun normalizeWorkspace(workspace: VideoWorkspace): VideoWorkspace {
        // Each flag compares the stored schemaVersion, read before it is set to 15 at the end.
        // Example: a version 8 workspace skips the project-type (<3), shot-duration (<2) and
        // legacy-audio (<7) steps but still gets the output-audio defaults (<9).
        val needsProjectTypeMigration = workspace.schemaVersion < 3
        val needsShotDurationMigration = workspace.schemaVersion < 2
        val needsLegacyAudioMigration = workspace.schemaVersion < 7
        val needsOutputAudioMigration = workspace.schemaVersion < 9
        // Gson fills objects by reflection and can leave properties null when the JSON lacks them
        // or stores null, which is why orEmpty appears even on values used as non-null elsewhere.
        // Projects named by a batch carrying the quick-video prefix are collected first for the
        // type migration below.
        val quickBatchProjectIds = workspace.batches.orEmpty()
            .filter { it.name.orEmpty().startsWith("快速视频") }
            .map { it.projectId }
            .toSet()
        // In legacyQuickProject, && binds tighter than ||, so it reads: batch match, or
        // quick-video title prefix, or (the other title prefix and exactly one episode and at most
        // one shot whose title equals the quick-video literal). Example: a project with the second
        // prefix but two episodes counts only through its batch or the first prefix.
        val normalizedProjects = workspace.projects.orEmpty().map { project ->
            val legacyQuickProject =
                project.id in quickBatchProjectIds ||
                    project.title.orEmpty().startsWith("快速视频") ||
                    project.title.orEmpty().startsWith("视频生成") &&
                    project.episodes.orEmpty().size == 1 &&
                    project.episodes.orEmpty().firstOrNull()?.shots.orEmpty().size <= 1 &&
                    project.episodes.orEmpty().firstOrNull()?.shots.orEmpty().firstOrNull()?.title.orEmpty() == "快速视频"
            // A stored drama or quick_video type always wins; only a blank or unknown type falls
            // back, and legacy detection counts only below version 3. Example: blank type at
            // version 5 gives drama even for a quick-looking project.
            val projectType = project.projectType.orEmpty().takeIf { it in setOf("drama", "quick_video") }
                ?: if (needsProjectTypeMigration && legacyQuickProject) "quick_video" else "drama"
            // Range rules for project defaults: target duration 0 or below becomes 60, a negative
            // budget becomes 0.0, blank ratio and resolution become 9:16 and 720p, an unknown
            // duration mode becomes auto, a default duration below 2 becomes 5 (1 gives 5, not 2),
            // and an unknown audio mode becomes the auto literal.
            val projectDuration = project.targetEpisodeDurationSeconds.takeIf { it > 0 } ?: 60
            val projectBudget = project.budgetLimit.takeIf { it >= 0.0 } ?: 0.0
            val projectRatio = project.defaultRatio.orEmpty().ifBlank { "9:16" }
            val projectResolution = project.defaultResolution.orEmpty().ifBlank { "720p" }
            val projectDurationMode = project.defaultDurationMode.orEmpty().takeIf { it in setOf("auto", "custom") } ?: "auto"
            val projectDefaultDuration = project.defaultDurationSeconds.takeIf { it >= 2 } ?: 5
            val projectAudioMode = project.defaultAudioMode.orEmpty().takeIf { it in VideoAudioMode.options } ?: "自动"
            // Unknown prompt fields and duplicates are dropped; only when nothing remains does the
            // default field list apply, so a stored empty list also becomes the defaults.
            val projectPromptFields = project.defaultVideoPromptFields.orEmpty()
                .filter { it in StoryboardVideoPromptField.all }
                .distinct()
                .ifEmpty { StoryboardVideoPromptField.defaultFields }
            // Every value is rebuilt through copy, so properties not named below pass through from
            // the stored project unchanged.
            val normalizedProject = project.copy(
                projectType = projectType,
                description = project.description.orEmpty(),
                stylePrompt = project.stylePrompt.orEmpty(),
                targetPlatform = project.targetPlatform.orEmpty(),
                genre = project.genre.orEmpty(),
                targetAudience = project.targetAudience.orEmpty(),
                targetEpisodeDurationSeconds = projectDuration,
                budgetLimit = projectBudget,
                defaultRatio = projectRatio,
                defaultResolution = projectResolution,
                defaultDurationMode = projectDurationMode,
                defaultDurationSeconds = projectDefaultDuration,
                defaultAudioMode = projectAudioMode,
                defaultVideoPromptFields = projectPromptFields,
                narratorVoiceProfileId = project.narratorVoiceProfileId.orEmpty(),
                characters = project.characters.orEmpty().map { character ->
                    character.copy(
                        name = character.name.orEmpty(),
                        aliases = character.aliases.orEmpty().map { it.trim() }.filter { it.isNotBlank() }.distinct(),
                        appearance = character.appearance.orEmpty(),
                        personality = character.personality.orEmpty(),
                        tags = character.tags.orEmpty().map { it.trim() }.filter { it.isNotBlank() }.distinct(),
                        voiceProfileId = character.voiceProfileId.orEmpty(),
                        referenceAssetIds = character.referenceAssetIds.orEmpty().distinct()
                    )
                },
                referenceAssets = project.referenceAssets.orEmpty().map { asset ->
                    asset.copy(
                        name = asset.name.orEmpty(),
                        role = asset.role.orEmpty().ifBlank { "reference" },
                        localPath = asset.localPath.orEmpty(),
                        mimeType = asset.mimeType.orEmpty().ifBlank { "image/jpeg" },
                        generationPrompt = asset.generationPrompt.orEmpty()
                    )
                },
                projectAssets = project.projectAssets.orEmpty().map { asset ->
                    val normalizedAssetCategory = asset.category.orEmpty()
                        .takeIf { it in ProjectAssetCategory.all && it != "person" }
                        ?: "other"
                    // Category person is not accepted for project assets and becomes other, like
                    // any unknown category; priority is clamped, e.g. 150 gives 100 and -3 gives
                    // 0.
                    asset.copy(
                        category = normalizedAssetCategory,
                        aliases = asset.aliases.orEmpty().map { it.trim() }.filter { it.isNotBlank() }.distinct(),
                        tags = asset.tags.orEmpty().map { it.trim() }.filter { it.isNotBlank() }.distinct(),
                        referenceAssetIds = asset.referenceAssetIds.orEmpty().distinct(),
                        applicableCharacterIds = asset.applicableCharacterIds.orEmpty().distinct(),
                        episodeIds = asset.episodeIds.orEmpty().distinct(),
                        priority = asset.priority.coerceIn(0, 100)
                    )
                },
                episodes = project.episodes.orEmpty().map { episode ->
                    val defaultSubtitlesEnabled = if (needsOutputAudioMigration) true else episode.subtitlesEnabled
                    // Output rules: a stored exporting status becomes idle, and its message is
                    // replaced by the fixed interruption notice because that takeIf reads the
                    // unmodified episode. Progress is clamped to 0..100, only the last 100 log
                    // lines stay, and subtitle font sizes outside 18..96 become 42. Below schema
                    // 9, subtitles are switched on and BGM and dialogue volumes are set to 0.20
                    // and 1.00 instead of clamped. Versions without a local path are dropped;
                    // adoptedOutputVersionId is not checked against the remaining versions here.
                    val normalizedEpisode = episode.copy(
                        script = episode.script.orEmpty(),
                        structuredScript = episode.structuredScript.orEmpty(),
                        scriptVersions = episode.scriptVersions.orEmpty().map { version ->
                            version.copy(
                                title = version.title.orEmpty(),
                                episodeTitle = version.episodeTitle.orEmpty(),
                                analysisMode = version.analysisMode.orEmpty(),
                                originalScript = version.originalScript.orEmpty(),
                                structuredScript = version.structuredScript.orEmpty(),
                                shots = version.shots.orEmpty()
                            )
                        },
                        currentScriptVersionId = episode.currentScriptVersionId.orEmpty(),
                        lastScriptAnalysisMode = episode.lastScriptAnalysisMode.orEmpty(),
                        lastScriptAnalysisWarning = episode.lastScriptAnalysisWarning.orEmpty(),
                        analysisDrafts = episode.analysisDrafts.orEmpty().map { draft ->
                            draft.copy(
                                id = draft.id.orEmpty().ifBlank { UUID.randomUUID().toString() },
                                name = draft.name.orEmpty().ifBlank { "分析草稿" },
                                analysisMode = draft.analysisMode.orEmpty(),
                                promptTemplateId = draft.promptTemplateId.orEmpty(),
                                promptTemplateName = draft.promptTemplateName.orEmpty(),
                                promptTemplateContent = draft.promptTemplateContent.orEmpty(),
                                sourceScript = draft.sourceScript.orEmpty(),
                                episodeTitle = draft.episodeTitle.orEmpty(),
                                structuredScript = draft.structuredScript.orEmpty(),
                                warning = draft.warning.orEmpty(),
                                shots = draft.shots.orEmpty()
                            )
                        },
                        outputTimeline = normalizeOutputTimeline(episode),
                        outputVersions = episode.outputVersions.orEmpty()
                            .map { version ->
                                version.copy(
                                    id = version.id.orEmpty().ifBlank { UUID.randomUUID().toString() },
                                    name = version.name.orEmpty().ifBlank { "成片版本" },
                                    localPath = version.localPath.orEmpty(),
                                    subtitlePath = version.subtitlePath.orEmpty(),
                                    preset = version.preset.orEmpty()
                                        .takeIf { it in EpisodeOutputPreset.options } ?: "publish",
                                    durationMs = version.durationMs.coerceAtLeast(0L),
                                    fileSizeBytes = version.fileSizeBytes.coerceAtLeast(0L)
                                )
                            }
                            .filter { it.localPath.isNotBlank() },
                        adoptedOutputVersionId = episode.adoptedOutputVersionId.orEmpty(),
                        outputPreset = episode.outputPreset.orEmpty()
                            .takeIf { it in EpisodeOutputPreset.options } ?: "publish",
                        outputStatus = episode.outputStatus.orEmpty()
                            .takeIf { it in EpisodeOutputStatus.options && it != "exporting" } ?: "idle",
                        outputProgress = episode.outputProgress.coerceIn(0, 100),
                        outputMessage = episode
                            .takeIf { it.outputStatus == "exporting" }
                            ?.let { "上次成片导出已中断，请重新导出" }
                            ?: episode.outputMessage.orEmpty(),
                        outputLogLines = episode.outputLogLines.orEmpty().takeLast(100),
                        subtitlesEnabled = defaultSubtitlesEnabled,
                        subtitlePath = episode.subtitlePath.orEmpty(),
                        bgmPath = episode.bgmPath.orEmpty(),
                        bgmName = episode.bgmName.orEmpty(),
                        bgmVolume = if (needsOutputAudioMigration) 0.20f else episode.bgmVolume.coerceIn(0f, 1f),
                        dialogueVolume = if (needsOutputAudioMigration) 1.00f else episode.dialogueVolume.coerceIn(0f, 1f),
                        subtitleStyle = episode.subtitleStyle.orEmpty().ifBlank { "简洁白字" },
                        subtitlePosition = episode.subtitlePosition.orEmpty().ifBlank { "底部" },
                        subtitleFontSize = episode.subtitleFontSize.takeIf { it in 18..96 } ?: 42,
                        bgmDuckingLevel = episode.bgmDuckingLevel.coerceIn(0f, 1f),
                        shots = episode.shots.orEmpty().map { shot ->
                            val normalizedCandidates = shot.videoCandidates.orEmpty().map { candidate ->
                                candidate.copy(
                                    id = candidate.id.orEmpty().ifBlank { UUID.randomUUID().toString() },
                                    label = candidate.label.orEmpty(),
                                    videoUrl = candidate.videoUrl.orEmpty(),
                                    videoPath = candidate.videoPath.orEmpty(),
                                    modelName = candidate.modelName.orEmpty(),
                                    apiConfigId = candidate.apiConfigId.orEmpty(),
                                    ratio = candidate.ratio.orEmpty(),
                                    resolution = candidate.resolution.orEmpty(),
                                    durationSeconds = candidate.durationSeconds.coerceAtLeast(0),
                                    note = candidate.note.orEmpty()
                                )
                            }.filter { it.videoPath.isNotBlank() || it.videoUrl.isNotBlank() }
                            // Shots from before candidates existed keep their result video as a single candidate.
                            val candidates = normalizedCandidates.ifEmpty {
                                // The synthesized candidate gets the fixed id legacy_ plus the
                                // shot id, so normalizing the same shot again gives the same id
                                // instead of a new UUID each load.
                                if (shot.resultVideoPath.orEmpty().isNotBlank() ||
                                    shot.resultVideoUrl.orEmpty().isNotBlank()
                                ) {
                                    listOf(
                                        ShotVideoCandidate(
                                            id = "legacy_${shot.id}",
                                            label = "现有成片",
                                            videoUrl = shot.resultVideoUrl.orEmpty(),
                                            videoPath = shot.resultVideoPath.orEmpty(),
                                            modelName = shot.modelName.orEmpty(),
                                            apiConfigId = shot.apiConfigId.orEmpty(),
                                            ratio = shot.ratio.orEmpty(),
                                            resolution = shot.resolution.orEmpty(),
                                            durationSeconds = shot.durationSeconds,
                                            createdAt = shot.updatedAt
                                        )
                                    )
                                } else {
                                    emptyList()
                                }
                            }
                            // Keeps the stored adopted id only when it names a surviving
                            // candidate, otherwise takes the first candidate, otherwise empty.
                            // Example: adopted c9 with candidates [c1, c2] gives c1.
                            val adoptedCandidateId = shot.adoptedCandidateId
                                .takeIf { candidates.any { candidate -> candidate.id == it } }
                                .orEmpty()
                                .ifBlank { candidates.firstOrNull()?.id.orEmpty() }
                            // Speed outside 0.5..2 is reset to 1 rather than clamped (3.0 gives
                            // 1.0), while pitch is clamped to -1..1 and pauses to 0..10000 ms; a
                            // blank subtitle falls back to the line text, and an unknown audio
                            // status becomes idle.
                            val normalizedSpeechLines = shot.speechLines.orEmpty().map { line ->
                                val normalizedType = line.type.orEmpty().ifBlank { "dialogue" }
                                val normalizedEmotion = line.emotion.orEmpty().ifBlank { "自然" }
                                val normalizedSubtitle = line.subtitleText.orEmpty().ifBlank { line.text.orEmpty() }
                                line.copy(
                                    id = line.id.orEmpty().ifBlank { UUID.randomUUID().toString() },
                                    type = normalizedType,
                                    speaker = line.speaker.orEmpty(),
                                    text = line.text.orEmpty(),
                                    voiceProfileId = line.voiceProfileId.orEmpty(),
                                    emotion = normalizedEmotion,
                                    speed = line.speed.takeIf { it in 0.5f..2f } ?: 1f,
                                    pitch = line.pitch.coerceIn(-1f, 1f),
                                    pauseBeforeMs = line.pauseBeforeMs.coerceIn(0, 10_000),
                                    pauseAfterMs = line.pauseAfterMs.coerceIn(0, 10_000),
                                    emphasis = line.emphasis.orEmpty(),
                                    pronunciation = line.pronunciation.orEmpty(),
                                    subtitleText = normalizedSubtitle,
                                    audioPath = line.audioPath.orEmpty(),
                                    audioStatus = line.audioStatus.orEmpty()
                                        .takeIf { it in SpeechLineAudioStatus.options } ?: "idle",
                                    audioError = line.audioError.orEmpty()
                                )
                            }.filter { it.text.isNotBlank() }.ifEmpty {
                                // Reached only when no line with non-blank text survives; the
                                // lines then come from ShotSpeechPlanner.fromShot, given the shot,
                                // the project's characters and its narrator voice.
                                ShotSpeechPlanner.fromShot(
                                    shot = shot,
                                    characters = project.characters.orEmpty(),
                                    narratorVoiceProfileId = project.narratorVoiceProfileId.orEmpty()
                                )
                            }
                            // Shot rules: sourceShotNumber 0 or below becomes order + 1 (order 0
                            // gives 1), durations below 2 become 5, below schema 2 both duration
                            // and parameter modes are forced to custom and otherwise unknown
                            // values also become custom, below schema 7 useGeneratedAudio is
                            // switched on, and below 9 the sound-effect volume becomes 0.65.
                            shot.copy(
                                sourceShotNumber = shot.sourceShotNumber.takeIf { it > 0 } ?: (shot.order + 1),
                                title = shot.title.orEmpty(),
                                scene = shot.scene.orEmpty(),
                                location = shot.location.orEmpty(),
                                timeOfDay = shot.timeOfDay.orEmpty(),
                                visualPrompt = shot.visualPrompt.orEmpty(),
                                negativePrompt = shot.negativePrompt.orEmpty(),
                                camera = shot.camera.orEmpty(),
                                shotSize = shot.shotSize.orEmpty(),
                                cameraAngle = shot.cameraAngle.orEmpty(),
                                composition = shot.composition.orEmpty(),
                                action = shot.action.orEmpty(),
                                emotion = shot.emotion.orEmpty(),
                                lighting = shot.lighting.orEmpty(),
                                entryState = shot.entryState.orEmpty(),
                                exitState = shot.exitState.orEmpty(),
                                continuityNotes = shot.continuityNotes.orEmpty(),
                                dialogue = shot.dialogue.orEmpty(),
                                narration = shot.narration.orEmpty(),
                                subtitle = shot.subtitle.orEmpty(),
                                speechLines = normalizedSpeechLines,
                                audioCues = shot.audioCues.orEmpty().map { it.trim() }.filter { it.isNotBlank() }.distinct(),
                                editingPace = shot.editingPace.orEmpty(),
                                transition = shot.transition.orEmpty(),
                                bgmCue = shot.bgmCue.orEmpty(),
                                firstFramePrompt = shot.firstFramePrompt.orEmpty(),
                                videoPromptFields = shot.videoPromptFields.orEmpty().filter { it in StoryboardVideoPromptField.all }.distinct()
                                    .ifEmpty { StoryboardVideoPromptField.defaultFields },
                                durationSeconds = shot.durationSeconds.takeIf { it >= 2 } ?: 5,
                                durationMode = if (needsShotDurationMigration) "custom" else shot.durationMode.orEmpty().takeIf { it in setOf("auto", "custom") } ?: "custom",
                                parameterMode = if (needsShotDurationMigration) "custom" else shot.parameterMode.orEmpty().takeIf { it in setOf("project", "custom") } ?: "custom",
                                ratio = shot.ratio.orEmpty().ifBlank { "9:16" },
                                resolution = shot.resolution.orEmpty().ifBlank { "720p" },
                                audioMode = shot.audioMode.orEmpty().takeIf { it in VideoAudioMode.options } ?: "自动",
                                audioStatus = shot.audioStatus.orEmpty()
                                    .takeIf { it in setOf("idle", "generating", "completed", "failed") } ?: "idle",
                                audioPath = shot.audioPath.orEmpty(),
                                audioModelName = shot.audioModelName.orEmpty(),
                                audioVoice = shot.audioVoice.orEmpty(),
                                audioErrorMessage = shot.audioErrorMessage.orEmpty(),
                                audioStartedAt = shot.audioStartedAt,
                                useGeneratedAudio = if (needsLegacyAudioMigration) true else shot.useGeneratedAudio,
                                lipSyncMode = shot.lipSyncMode.orEmpty().takeIf { it in ShotLipSyncMode.options } ?: "auto",
                                lipSyncNotes = shot.lipSyncNotes.orEmpty(),
                                soundEffectPath = shot.soundEffectPath.orEmpty(),
                                soundEffectName = shot.soundEffectName.orEmpty(),
                                soundEffectVolume = if (needsOutputAudioMigration) 0.65f else shot.soundEffectVolume.coerceIn(0f, 1f),
                                sourceVideoId = shot.sourceVideoId.orEmpty(),
                                referenceAssetIds = shot.referenceAssetIds.orEmpty().distinct(),
                                referenceAssetNames = normalizeShotReferenceNames(
                                    storedNames = shot.referenceAssetNames.orEmpty(),
                                    ordinaryReferenceIds = shot.referenceAssetIds.orEmpty()
                                        .filterNot {
                                            // Frame references are left out before naming, so
                                            // first and last frame assets never receive a
                                            // generated reference name.
                                            it == shot.firstFrameReferenceAssetId ||
                                                it == shot.lastFrameReferenceAssetId
                                        }
                                        .distinct()
                                ),
                                manualReferenceAssetIds = shot.manualReferenceAssetIds.orEmpty()
                                    .filter { it in shot.referenceAssetIds.orEmpty() }
                                    .distinct()
                                    .ifEmpty {
                                        // Manual ids are first limited to ids the shot still
                                        // references. At schema 15 an empty result stays empty;
                                        // the derivation runs only for older files, and since the
                                        // written file is at 15 it never runs twice for the same
                                        // workspace.
                                        if (workspace.schemaVersion >= 15) {
                                            emptyList()
                                        } else {
                                        // Older workspaces: manual references are those not coming from characters, assets or frames.
                                        val structuredReferenceIds = buildSet {
                                            addAll(
                                                project.characters.orEmpty()
                                                    .filter { it.id in shot.characterIds.orEmpty() }
                                                    .flatMap { it.referenceAssetIds.orEmpty() }
                                            )
                                            addAll(
                                                project.projectAssets.orEmpty()
                                                    .filter { it.id in shot.projectAssetIds.orEmpty() }
                                                    .flatMap { it.referenceAssetIds.orEmpty() }
                                            )
                                            add(shot.firstFrameReferenceAssetId.orEmpty())
                                            add(shot.lastFrameReferenceAssetId.orEmpty())
                                        }
                                        // Example: references [r1, r2, r3], where r1 comes from a
                                        // character in the shot and r3 is the first frame, give
                                        // manual references [r2].
                                        shot.referenceAssetIds.orEmpty().filterNot { it in structuredReferenceIds }
                                        }
                                    },
                                firstFrameReferenceAssetId = shot.firstFrameReferenceAssetId.orEmpty(),
                                lastFrameReferenceAssetId = shot.lastFrameReferenceAssetId.orEmpty(),
                                characterIds = shot.characterIds.orEmpty().distinct(),
                                projectAssetIds = shot.projectAssetIds.orEmpty().distinct(),
                                storyboardImagePath = shot.storyboardImagePath.orEmpty(),
                                reviewStatus = shot.reviewStatus.orEmpty()
                                    .takeIf { it in ShotReviewStatus.options } ?: "pending",
                                videoCandidates = candidates,
                                adoptedCandidateId = adoptedCandidateId
                            )
                        },
                        partOutputs = episode.partOutputs.orEmpty()
                    )
                    normalizedEpisode
                }
            )
            normalizedProject
        }
        // Batches only get duplicate shot ids removed and their log trimmed to the last 100 lines.
        val normalizedBatches = workspace.batches.orEmpty().map { batch ->
            batch.copy(
                shotIds = batch.shotIds.orEmpty().distinct(),
                lastMessage = batch.lastMessage.orEmpty(),
                logLines = batch.logLines.orEmpty().takeLast(100)
            )
        }
        // The version is set to 15 unconditionally; load() compares this result with what it read
        // to decide whether to write back.
        return workspace.copy(
            schemaVersion = 15,
            projects = normalizedProjects,
            batches = normalizedBatches
        )
    }

    // Reads, merges and writes under both the in-process lock and a file lock.
    @Synchronized
    fun save(workspace: VideoWorkspace) {
        // Entries this snapshot lacks are kept from disk, not removed, so callers that delete
        // entries write directly instead; entries present here replace or merge with disk entries
        // as mergeWorkspaceSnapshots decides.
        synchronized(PROCESS_WORKSPACE_LOCK) {
            workspaceLockFile.parentFile?.mkdirs()
            RandomAccessFile(workspaceLockFile, "rw").use { raf ->
                raf.channel.lock().use {
                    // Disk state is read again under the lock instead of reusing the caller's
                    // earlier load(), so a write another process made since then takes part in the
                    // merge.
                    val onDisk = readWorkspaceFile(atomicFile.baseFile) ?: readWorkspaceFile(lastGoodFile)
                    writeWorkspaceLocked(mergeWorkspaceSnapshots(onDisk, workspace))
                }
            }
        }
    }

    /**
     * With nothing readable on disk the incoming snapshot is written as it is. Otherwise projects
     * merge recursively and batches by updatedAt. Ids keep disk order, followed by ids only the
     * incoming side has, because joining the key sets yields an insertion-ordered set. Example:
     * disk [p1, p2], incoming [p3, p1] gives [p1 merged, p2, p3]. Fields other than the two lists
     * come from incoming, with the higher schema version.
     */
    private fun mergeWorkspaceSnapshots(onDisk: VideoWorkspace?, incoming: VideoWorkspace): VideoWorkspace {
        if (onDisk == null) return incoming

        val incomingProjects = incoming.projects.associateBy { it.id }
        val onDiskProjects = onDisk.projects.associateBy { it.id }
        val mergedProjects = (onDiskProjects.keys + incomingProjects.keys)
            .mapNotNull { id ->
                val old = onDiskProjects[id]
                val new = incomingProjects[id]
                when {
                    old == null -> new
                    new == null -> old
                    else -> mergeProjectSnapshots(old, new)
                }
            }
        val incomingBatches = incoming.batches.associateBy { it.id }
        val onDiskBatches = onDisk.batches.associateBy { it.id }
        val mergedBatches = (onDiskBatches.keys + incomingBatches.keys)
            .mapNotNull { id ->
                val old = onDiskBatches[id]
                val new = incomingBatches[id]
                when {
                    old == null -> new
                    new == null -> old
                    // Newer updatedAt wins and a tie goes to the incoming batch, so a batch saved
                    // with an unchanged timestamp still replaces the disk copy.
                    new.updatedAt >= old.updatedAt -> new
                    else -> old
                }
            }
        return incoming.copy(
            schemaVersion = maxOf(onDisk.schemaVersion, incoming.schemaVersion),
            projects = mergedProjects,
            batches = mergedBatches,
        )
    }

    /**
     * Scalar project fields come from the side with the newer updatedAt, incoming on a tie;
     * characters, reference assets and project assets are joined by id with incoming entries
     * winning, and episodes merge one by one. A project change saved with a stale timestamp
     * therefore loses its scalar fields to the disk copy.
     */
    private fun mergeProjectSnapshots(onDisk: VideoProject, incoming: VideoProject): VideoProject {
        val onDiskEpisodes = onDisk.episodes.associateBy { it.id }
        val incomingEpisodes = incoming.episodes.associateBy { it.id }
        val mergedEpisodes = (onDiskEpisodes.keys + incomingEpisodes.keys)
            .mapNotNull { id ->
                val old = onDiskEpisodes[id]
                val new = incomingEpisodes[id]
                when {
                    old == null -> new
                    new == null -> old
                    else -> mergeEpisodeSnapshots(old, new)
                }
            }
        return (if (incoming.updatedAt >= onDisk.updatedAt) incoming else onDisk).copy(
            characters = mergeById(onDisk.characters, incoming.characters) { it.id },
            referenceAssets = mergeById(onDisk.referenceAssets, incoming.referenceAssets) { it.id },
            projectAssets = mergeById(onDisk.projectAssets, incoming.projectAssets) { it.id },
            episodes = mergedEpisodes,
        )
    }

    /**
     * Shots are chosen one by one, newer updatedAt winning; part outputs and output versions are
     * joined by id with incoming winning, and every other episode field, the output timeline
     * included, comes from the side with the newer episode timestamp.
     */
    private fun mergeEpisodeSnapshots(onDisk: DramaEpisode, incoming: DramaEpisode): DramaEpisode {
        val onDiskShots = onDisk.shots.associateBy { it.id }
        val incomingShots = incoming.shots.associateBy { it.id }
        val mergedShots = (onDiskShots.keys + incomingShots.keys)
            .mapNotNull { id ->
                val old = onDiskShots[id]
                val new = incomingShots[id]
                when {
                    old == null -> new
                    new == null -> old
                    new.updatedAt >= old.updatedAt -> new
                    else -> old
                }
            }
        return (if (incoming.updatedAt >= onDisk.updatedAt) incoming else onDisk).copy(
            shots = mergedShots,
            partOutputs = mergeById(onDisk.partOutputs, incoming.partOutputs) { it.id },
            outputVersions = mergeById(onDisk.outputVersions, incoming.outputVersions) { it.id },
        )
    }

    // Entries from the incoming list replace on-disk entries with the same id.
    private fun <T> mergeById(onDisk: List<T>, incoming: List<T>, idOf: (T) -> String): List<T> {
        // Example: disk [a1, b1], incoming [b2, c2] gives [a1, b2, c2]; a replaced key keeps its
        // first insertion position in the LinkedHashMap.
        val merged = linkedMapOf<String, T>()
        onDisk.forEach { merged[idOf(it)] = it }
        incoming.forEach { merged[idOf(it)] = it }
        return merged.values.toList()
    }

    /**
     * Expects both locks to be held; every caller takes them first. The snapshot is normalized
     * again because callers hand in merged or hand-built ones. Unless allowEmpty is set, a result
     * with no projects and no batches is not written over a file or backup that still holds some;
     * the method then only logs a warning and returns normally.
     */
    private fun writeWorkspaceLocked(workspace: VideoWorkspace, allowEmpty: Boolean = false) {
        val normalized = normalizeWorkspace(workspace)
        if (!allowEmpty && normalized.projects.isEmpty() && normalized.batches.isEmpty()) {
            val current = readWorkspaceFile(atomicFile.baseFile) ?: readWorkspaceFile(lastGoodFile)
            if (current != null && (current.projects.isNotEmpty() || current.batches.isNotEmpty())) {
                Log.w("HuiyuAssetTrace", "refusing to overwrite non-empty video workspace with an empty snapshot")
                return
            }
        }
        // On any exception during the write, failWrite discards the partial output and the error
        // reaches the caller, leaving the previous committed file in place.
        val output = atomicFile.startWrite()
        try {
            val json = gson.toJson(normalized)
            output.write(json.toByteArray(Charsets.UTF_8))
            output.flush()
            atomicFile.finishWrite(output)
            // The backup is refreshed only after a committed write; a failed copy leaves the older
            // backup, which load() and save() can still fall back to.
            runCatching { atomicFile.baseFile.copyTo(lastGoodFile, overwrite = true) }
        } catch (error: Exception) {
            atomicFile.failWrite(output)
            throw error
        }
    }

    /**
     * Builds a project with one empty first episode and saves it; a blank title falls back to a
     * default chosen by type. The returned project is the object built here, not the normalized
     * copy save() writes.
     */
    @Synchronized
    fun createProject(title: String, projectType: String = "drama"): VideoProject {
        val now = System.currentTimeMillis()
        val episode = DramaEpisode(
            id = UUID.randomUUID().toString(),
            title = "第1集",
            createdAt = now,
            updatedAt = now,
        )
        val project = VideoProject(
            id = UUID.randomUUID().toString(),
            projectType = projectType,
            title = title.trim().ifBlank { if (projectType == "quick_video") "视频生成" else "未命名短剧" },
            episodes = listOf(episode),
            createdAt = now,
            updatedAt = now,
        )
        val ws = load()
        val withNewProject = ws.copy(projects = listOf(project) + ws.projects)
        save(withNewProject)
        return project
    }

    /**
     * Stamps updatedAt with the current time so mergeProjectSnapshots prefers these fields to the
     * disk copy; a new id goes to the front of the snapshot. Returns the snapshot built here, not
     * the merged result read back from the file.
     */
    @Synchronized
    fun upsertProject(project: VideoProject): VideoWorkspace {
        val ws = load()
        val updated = project.copy(updatedAt = System.currentTimeMillis())
        val projects = if (ws.projects.any { it.id == project.id }) {
            ws.projects.map { if (it.id == project.id) updated else it }
        } else {
            listOf(updated) + ws.projects
        }
        return ws.copy(projects = projects).also { save(it) }
    }

    /**
     * Applies one ratio, resolution, duration and audio mode to the project defaults and to every
     * shot of every episode, rewriting each visual prompt's parameter lines and marking the shots
     * as custom parameters sourced from the project. Duration is only raised to 1 here; writing
     * then normalizes anything below 2 to 5, so 1 ends up as 5. An unknown audio mode becomes the
     * auto literal, and an unmatched projectId still saves the unchanged workspace.
     */
    @Synchronized
    fun updateProjectGenerationSettings(
        projectId: String,
        ratio: String,
        resolution: String,
        durationSeconds: Int,
        audioMode: String
    ): VideoWorkspace {
        val workspace = load()
        val now = System.currentTimeMillis()
        val normalizedDuration = durationSeconds.coerceAtLeast(1)
        val normalizedAudioMode = audioMode.takeIf { it in VideoAudioMode.options } ?: "自动"
        val updated = workspace.projects.map { project ->
            if (project.id != projectId) return@map project
            val episodes = project.episodes.map { episode ->
                val shots = episode.shots.map { shot ->
                    shot.copy(
                        visualPrompt = replacePromptGenerationParameters(
                            prompt = shot.visualPrompt,
                            ratio = ratio,
                            resolution = resolution
                        ),
                        durationSeconds = normalizedDuration,
                        parameterMode = "custom",
                        settingsSource = "project",
                        ratio = ratio,
                        resolution = resolution,
                        audioMode = normalizedAudioMode,
                        updatedAt = now
                    )
                }
                episode.copy(shots = shots, updatedAt = now)
            }
            project.copy(
                defaultRatio = ratio,
                defaultResolution = resolution,
                defaultDurationMode = "custom",
                defaultDurationSeconds = normalizedDuration,
                defaultAudioMode = normalizedAudioMode,
                episodes = episodes,
                updatedAt = now
            )
        }
        val updatedWorkspace = workspace.copy(projects = updated)
        save(updatedWorkspace)
        return updatedWorkspace
    }

    // Strips existing ratio and resolution hints from the prompt and appends the current ones.
    private fun replacePromptGenerationParameters(
        prompt: String,
        ratio: String,
        resolution: String
    ): String {
        // Example: a prompt whose second line is 尺寸：16:9, with ratio 9:16 and resolution 720p,
        // loses that hint, drops the blank line left behind and ends with the lines 尺寸：9:16 and
        // 清晰度：720p. Only the matched phrase is removed, so text sharing a line with a hint stays
        // on that line.
        val lines = prompt
            .replace(Regex("(?:画面比例|比例|尺寸)\\s*[：:]?\\s*(?:自动|auto|\\d{1,2}\\s*[:：]\\s*\\d{1,2})", RegexOption.IGNORE_CASE), "")
            .replace(Regex("(?:清晰度|分辨率|画质)\\s*[：:]?\\s*(?:自动|auto|480p|512p|540p|720p|768p|1080p|1k|2k|4k|低|中|高)", RegexOption.IGNORE_CASE), "")
            .lines()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .toMutableList()
        // auto in any letter case is written as 自动 on the appended lines; other values are written
        // exactly as passed in.
        lines.add("尺寸：${if (ratio.equals("auto", ignoreCase = true)) "自动" else ratio}")
        lines.add("清晰度：${if (resolution.equals("auto", ignoreCase = true)) "自动" else resolution}")
        return lines.joinToString("\n").trim()
    }

    // Removes drama projects that have no generated videos yet, together with their batches.
    @Synchronized
    fun resetDramaProjectsForNewWorkspace(): VideoWorkspace {
        val workspace = load()
        // A drama project counts as inactive when no shot in any episode has a result path or a
        // candidate; a project without episodes, or with episodes without shots, is inactive as
        // well, because all on an empty list is true. Quick-video projects are never selected.
        val inactiveDramaProjectIds = workspace.projects
            .filter { project ->
                project.projectType == "drama" && project.episodes.orEmpty().all { episode ->
                    episode.shots.orEmpty().all { shot ->
                        shot.resultVideoPath.isNullOrBlank() && shot.videoCandidates.orEmpty().isEmpty()
                    }
                }
            }
            .map { it.id }
            .toSet()
        if (inactiveDramaProjectIds.isEmpty()) return workspace

        val updated = workspace.copy(
            projects = workspace.projects.filter { it.id !in inactiveDramaProjectIds },
            batches = workspace.batches.filter { it.projectId !in inactiveDramaProjectIds }
        )
        // Written directly with allowEmpty: save() would merge the removed projects back from
        // disk, and removing every project must still reach the file. No media files are deleted
        // here.
        synchronized(PROCESS_WORKSPACE_LOCK) { withWorkspaceFileLock { writeWorkspaceLocked(updated, allowEmpty = true) } }
        return updated
    }

    @Synchronized
    fun upsertCharacter(projectId: String, character: DramaCharacter): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val sanitized = character.copy(
            name = character.name.trim(),
            aliases = character.aliases.map { it.trim() }.filter { it.isNotBlank() }.distinct(),
            appearance = character.appearance.trim(),
            personality = character.personality.trim(),
            tags = character.tags.map { it.trim() }.filter { it.isNotBlank() }.distinct(),
            voiceProfileId = character.voiceProfileId.trim(),
            referenceAssetIds = character.referenceAssetIds.distinct(),
            updatedAt = System.currentTimeMillis()
        )
        val exists = project.characters.any { it.id == sanitized.id }
        val characters = if (exists) {
            project.characters.map { if (it.id == sanitized.id) sanitized else it }
        } else {
            project.characters + sanitized
        }
        return upsertProject(project.copy(characters = characters))
    }

    // 删除作品：在进程内锁和工作区文件锁中写回去掉该作品及其批次的工作区，
    // 释放锁后再清理不再被引用的本地文件。
    @Synchronized fun deleteProject(projectId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val projectBatches = workspace.batches.filter { it.projectId == projectId }
        // Paths are taken from the snapshot before removal; each is deleted later only when
        // nothing in the written workspace, other projects included, still names it.
        val candidatePaths = buildList {
            project.referenceAssets.forEach { add(it.localPath) }
            project.episodes.forEach { episode ->
                add(episode.finalOutputPath)
                episode.outputVersions.forEach { add(it.localPath) }
                episode.outputVersions.forEach { add(it.subtitlePath) }
                add(episode.subtitlePath)
                add(episode.bgmPath)
                episode.shots.forEach { add(it.storyboardImagePath) }
                episode.shots.forEach { add(it.resultVideoPath) }
                episode.shots.flatMap { it.videoCandidates }.forEach { candidate -> add(candidate.videoPath) }
                episode.shots.forEach { add(it.audioPath) }
                episode.shots.flatMap { it.speechLines }.forEach { line -> add(line.audioPath) }
                episode.shots.forEach { add(it.soundEffectPath) }
                episode.partOutputs.forEach { add(it.localPath) }
            }
            projectBatches.forEach { add(it.mergedVideoPath) }
        }.filter { it.isNotBlank() }.distinct()
        val nextWorkspace = workspace.copy(
            projects = workspace.projects.filterNot { it.id == projectId },
            batches = workspace.batches.filterNot { it.projectId == projectId },
        )
        synchronized(PROCESS_WORKSPACE_LOCK) {
            workspaceLockFile.parentFile?.mkdirs()
            RandomAccessFile(workspaceLockFile, "rw").use { lockFile ->
                lockFile.channel.lock().use {
                    // allowEmpty lets removing the last project write an empty workspace instead
                    // of being refused.
                    writeWorkspaceLocked(nextWorkspace, allowEmpty = true)
                }
            }
        }
        // Files are removed after the write succeeded and the locks were released; if
        // writeWorkspaceLocked throws, the exception leaves this method before any file is
        // touched.
        candidatePaths.forEach { deleteManagedVideoIfUnreferenced(it, nextWorkspace) }
        return nextWorkspace
    }

    // 删除单个角色时同步清理角色和镜头引用，只删除不再被其他角色引用的参考资产文件，
    // 候选视频文件保持不动。
    @Synchronized fun deleteCharacter(projectId: String, characterId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val target = project.characters.firstOrNull { it.id == characterId } ?: return workspace
        val remaining = project.characters.filterNot { it.id == characterId }
        // Example: the target holds [r1, r2] and another character still uses r2, so only r1
        // leaves the project, the shots and the disk, while r2 stays everywhere.
        val stillReferenced = remaining.flatMap { it.referenceAssetIds.orEmpty() }.toSet()
        val deletableReferenceIds = target.referenceAssetIds.orEmpty().filterNot { it in stillReferenced }.toSet()
        val deletableAssets = project.referenceAssets.filter { it.id in deletableReferenceIds }
        val deletableAssetPaths = deletableAssets.map { it.localPath }
        val updatedAssets = project.referenceAssets.filterNot { it.id in deletableReferenceIds }
        val updatedProjectAssets = project.projectAssets.map {
            // Project assets only lose the character id from applicableCharacterIds; their own
            // reference lists are not changed here.
            it.copy(applicableCharacterIds = it.applicableCharacterIds.filterNot { id -> id == characterId })
        }
        val updatedEpisodes = project.episodes.map { episode ->
            episode.copy(shots = episode.shots.map { shot ->
                shot.copy(
                    characterIds = shot.characterIds.orEmpty().filterNot { it == characterId },
                    referenceAssetIds = shot.referenceAssetIds.orEmpty().filterNot { it in deletableReferenceIds },
                )
            })
        }
        val updatedProject = project.copy(
            characters = remaining,
            referenceAssets = updatedAssets,
            projectAssets = updatedProjectAssets,
            episodes = updatedEpisodes,
        )
        val updatedWorkspace = workspace.copy(projects = workspace.projects.map {
            if (it.id == projectId) updatedProject else it
        })
        // Written as it stands, as deleteProject does: save() merges by id and would keep the character.
        synchronized(PROCESS_WORKSPACE_LOCK) { withWorkspaceFileLock { writeWorkspaceLocked(updatedWorkspace) } }
        // Runs after the write, so files are kept if writing throws.
        deletableAssetPaths.forEach { deleteManagedVideoIfUnreferenced(it, updatedWorkspace) }
        return updatedWorkspace
    }

    /**
     * Unlinks one reference from one character; a missing project, character or link returns the
     * loaded workspace without writing. The asset record, its shot links and its file go only when
     * no character holds the reference after the change.
     */
    @Synchronized
    fun removeCharacterReference(projectId: String, characterId: String, assetId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val targetCharacter = project.characters.firstOrNull { it.id == characterId } ?: return workspace
        if (targetCharacter.referenceAssetIds.orEmpty().none { it == assetId }) return workspace

        val updatedCharacters = project.characters.map { character ->
            if (character.id == characterId) {
                character.copy(
                    referenceAssetIds = character.referenceAssetIds.orEmpty().filterNot { it == assetId }
                )
            } else {
                character
            }
        }
        // The reference asset and its shot links are only dropped once no character uses it anymore.
        val stillReferenced = updatedCharacters.any { assetId in it.referenceAssetIds.orEmpty() }
        val removedAsset = project.referenceAssets.firstOrNull { it.id == assetId }

        val updatedProject = project.copy(
            characters = updatedCharacters,
            referenceAssets = if (!stillReferenced) {
                project.referenceAssets.filterNot { it.id == assetId }
            } else {
                project.referenceAssets
            },
            episodes = if (!stillReferenced) {
                project.episodes.map { episode ->
                    episode.copy(
                        shots = episode.shots.map { shot ->
                            shot.copy(referenceAssetIds = shot.referenceAssetIds.orEmpty().filterNot { it == assetId })
                        }
                    )
                }
            } else {
                project.episodes
            }
        )

        val nextWorkspace = workspace.copy(projects = workspace.projects.map { existing ->
            if (existing.id == projectId) updatedProject else existing
        })

        // Written directly because save() would restore the removed asset from disk when merging
        // reference assets by id.
        synchronized(PROCESS_WORKSPACE_LOCK) { withWorkspaceFileLock { writeWorkspaceLocked(nextWorkspace) } }
        if (!stillReferenced) {
            // removedAsset is null when the id was never in the project's asset list; orEmpty then
            // makes the helper return at its blank-path check.
            deleteManagedVideoIfUnreferenced(removedAsset?.localPath.orEmpty(), nextWorkspace)
        }
        return nextWorkspace
    }

    /**
     * Shaped like upsertCharacter: names trimmed, category person or unknown becomes other,
     * priority clamped to 0..100, blank aliases and tags dropped, id lists deduplicated; the asset
     * is replaced by id or appended and saved through upsertProject.
     */
    @Synchronized
    fun upsertProjectAsset(projectId: String, asset: ProjectAsset): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val normalized = asset.copy(
            name = asset.name.trim(),
            category = asset.category.takeIf(ProjectAssetCategory.all::contains)?.takeUnless { it == "person" }
                ?: "other",
            aliases = asset.aliases.mapNotNull { it.trim().takeIf(String::isNotBlank) }.distinct(),
            tags = asset.tags.mapNotNull { it.trim().takeIf(String::isNotBlank) }.distinct(),
            referenceAssetIds = asset.referenceAssetIds.distinct(),
            applicableCharacterIds = asset.applicableCharacterIds.distinct(),
            episodeIds = asset.episodeIds.distinct(),
            priority = asset.priority.coerceIn(0, 100),
            updatedAt = System.currentTimeMillis()
        )
        val projectAssets = if (project.projectAssets.any { it.id == normalized.id }) {
            project.projectAssets.map { if (it.id == normalized.id) normalized else it }
        } else {
            project.projectAssets + normalized
        }
        return upsertProject(project.copy(projectAssets = projectAssets))
    }

    @Synchronized
    fun deleteProjectAsset(projectId: String, assetId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val removedAsset = project.projectAssets.firstOrNull { it.id == assetId } ?: return workspace
        val remainingProjectAssets = project.projectAssets.filterNot { it.id == assetId }
        val remainingReferenceIds = (project.characters.flatMap { it.referenceAssetIds.orEmpty() } +
            remainingProjectAssets.flatMap { it.referenceAssetIds.orEmpty() }).toSet()
        // Example: the asset holds [r1, r2] and a character uses r2, so removedReferenceIds is
        // {r1}.
        val removedReferenceIds = removedAsset.referenceAssetIds.orEmpty().filterNot(remainingReferenceIds::contains).toSet()
        val removedReferenceAssets = project.referenceAssets.filter { it.id in removedReferenceIds }
        val updatedProject = project.copy(
            projectAssets = remainingProjectAssets,
            referenceAssets = project.referenceAssets.filterNot { it.id in removedReferenceIds },
            episodes = project.episodes.map { episode ->
                episode.copy(shots = episode.shots.map { shot ->
                    shot.copy(
                        visualPrompt = removePromptToken(shot.visualPrompt, "@${removedAsset.name}"),
                        referenceAssetIds = shot.referenceAssetIds.orEmpty().filterNot(removedReferenceIds::contains),
                        projectAssetIds = shot.projectAssetIds.orEmpty().filterNot { it == assetId }
                    )
                })
            }
        )
        val nextWorkspace = workspace.copy(projects = workspace.projects.map {
            if (it.id == projectId) updatedProject else it
        })
        // Written as it stands, as deleteProject does: save() merges by id and would keep the asset.
        synchronized(PROCESS_WORKSPACE_LOCK) { withWorkspaceFileLock { writeWorkspaceLocked(nextWorkspace) } }
        // Files are checked only after the write, against the written workspace.
        removedReferenceAssets.forEach { deleteManagedVideoIfUnreferenced(it.localPath, nextWorkspace) }
        return nextWorkspace
    }

    /**
     * Unlinks one reference from one project asset and stamps that asset. When no character and no
     * other project asset holds the reference afterwards, it also leaves the project's list, every
     * shot and, if unreferenced, the disk.
     */
    @Synchronized
    fun removeProjectAssetReference(projectId: String, projectAssetId: String, referenceAssetId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val asset = project.projectAssets.firstOrNull { it.id == projectAssetId } ?: return workspace
        if (asset.referenceAssetIds.orEmpty().none { it == referenceAssetId }) return workspace
        val assets = project.projectAssets.map {
            if (it.id == projectAssetId) it.copy(referenceAssetIds = it.referenceAssetIds.filterNot { id -> id == referenceAssetId }, updatedAt = System.currentTimeMillis())
            else it
        }
        val reference = project.referenceAssets.firstOrNull { it.id == referenceAssetId }
        // The reference asset is kept while a character or another project asset still points at it.
        val assetIsReferenced = project.characters.any { referenceAssetId in it.referenceAssetIds.orEmpty() } ||
            assets.any { referenceAssetId in it.referenceAssetIds.orEmpty() }
        val updatedProject = project.copy(
            projectAssets = assets,
            referenceAssets = if (assetIsReferenced) project.referenceAssets else project.referenceAssets.filterNot { it.id == referenceAssetId },
            episodes = if (assetIsReferenced) project.episodes else project.episodes.map { episode ->
                episode.copy(shots = episode.shots.map { shot ->
                    shot.copy(referenceAssetIds = shot.referenceAssetIds.filterNot { it == referenceAssetId })
                })
            },
        )
        val updated = workspace.copy(projects = workspace.projects.map { if (it.id == projectId) updatedProject else it })
        // Written directly: save() would bring the dropped reference asset back from disk when
        // merging by id.
        synchronized(PROCESS_WORKSPACE_LOCK) { withWorkspaceFileLock { writeWorkspaceLocked(updated) } }
        // A reference id without a stored asset gives a blank path, which the helper ignores.
        if (!assetIsReferenced) deleteManagedVideoIfUnreferenced(reference?.localPath.orEmpty(), updated)
        return updated
    }

    /**
     * The title number is the episode count plus one, e.g. three episodes give 第4集. Returns null
     * for an unknown project; the episode is persisted through upsertProject.
     */
    @Synchronized
    fun addEpisode(projectId: String): DramaEpisode? {
        val project = load().projects.firstOrNull { it.id == projectId } ?: return null
        val next = project.episodes.size + 1
        val now = System.currentTimeMillis()
        val episode = DramaEpisode(id = UUID.randomUUID().toString(), title = "第${next}集", createdAt = now, updatedAt = now)
        upsertProject(project.copy(episodes = project.episodes + episode))
        return episode
    }

    @Synchronized
    fun deleteEpisode(projectId: String, episodeId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val episode = project.episodes.firstOrNull { it.id == episodeId } ?: return workspace
        // Only batches tied to this exact project and episode are removed along with it.
        val affectedBatches = workspace.batches.filter { it.projectId == projectId && it.episodeId == episodeId }
        // Every file the episode and its batches produced, offered for deletion once the workspace is saved.
        val cleanupPaths = buildList {
            add(episode.finalOutputPath)
            addAll(episode.outputVersions.map { it.localPath })
            addAll(episode.outputVersions.map { it.subtitlePath })
            add(episode.subtitlePath)
            add(episode.bgmPath)
            addAll(episode.shots.map { it.storyboardImagePath })
            addAll(episode.shots.map { it.resultVideoPath })
            addAll(episode.shots.flatMap { it.videoCandidates }.map { it.videoPath })
            addAll(episode.shots.map { it.audioPath })
            addAll(episode.shots.flatMap { it.speechLines }.map { it.audioPath })
            addAll(episode.shots.map { it.soundEffectPath })
            addAll(episode.partOutputs.map { it.localPath })
            addAll(affectedBatches.map { it.mergedVideoPath })
        }.filter { it.isNotBlank() }.distinct()
        // Only the project is stamped; its other episodes keep their timestamps.
        val updated = workspace.copy(
            projects = workspace.projects.map { if (it.id == projectId) project.copy(episodes = project.episodes.filterNot { item -> item.id == episodeId }, updatedAt = System.currentTimeMillis()) else it },
            batches = workspace.batches.filterNot { it.projectId == projectId && it.episodeId == episodeId },
        )
        // Written as it stands, as deleteProject does: save() merges with the file and would keep the episode.
        synchronized(PROCESS_WORKSPACE_LOCK) {
            workspaceLockFile.parentFile?.mkdirs()
            RandomAccessFile(workspaceLockFile, "rw").use { lockFile -> lockFile.channel.lock().use { writeWorkspaceLocked(updated) } }
        }
        // Runs after the write, so nothing is deleted when the write throws, and the reference
        // check uses the written workspace.
        cleanupPaths.forEach { deleteManagedVideoIfUnreferenced(it, updated) }
        return updated
    }

    /**
     * Replaces a batch by id or puts a new one first, without stamping updatedAt: the batch's own
     * timestamp decides the merge, so a copy older than the disk one loses to it.
     */
    @Synchronized
    fun saveBatch(batch: VideoGenerationBatch): VideoWorkspace {
        val workspace = load()
        val batches = if (workspace.batches.any { it.id == batch.id }) {
            workspace.batches.map { if (it.id == batch.id) batch else it }
        } else {
            listOf(batch) + workspace.batches
        }
        val updated = workspace.copy(batches = batches)
        save(updated)
        return updated
    }

    /**
     * The general single-shot edit: transform gets the loaded shot, and the episode and project
     * are stamped so their fields win the merge. The shot is stored as transform returns it,
     * updatedAt included, so the newer-wins shot merge compares whatever timestamp the transform
     * left; a tie goes to this snapshot. Unknown ids still save an otherwise unchanged workspace.
     */
    @Synchronized
    fun updateShot(
        projectId: String,
        episodeId: String,
        shotId: String,
        transform: (StoryboardShot) -> StoryboardShot
    ): VideoWorkspace {
        val workspace = load()
        val updated = workspace.copy(
            projects = workspace.projects.map { project ->
                if (project.id != projectId) return@map project
                project.copy(
                    episodes = project.episodes.map { episode ->
                        if (episode.id != episodeId) return@map episode
                        episode.copy(
                            shots = episode.shots.map { shot ->
                                if (shot.id == shotId) transform(shot) else shot
                            },
                            updatedAt = System.currentTimeMillis()
                        )
                    },
                    updatedAt = System.currentTimeMillis()
                )
            }
        )
        save(updated)
        return updated
    }

    /**
     * Inserts a new shot carrying the project's default prompt fields, duration, duration mode,
     * ratio and resolution after afterShotId, or at the end when it is null or not found. Example:
     * [s0, s1, s2] with afterShotId s0 gives index 1 and [s0, new, s1, s2], renumbered 0..3. The
     * title number is the list size plus one, so it counts shots rather than position.
     */
    @Synchronized
    fun addShot(
        projectId: String,
        episodeId: String,
        afterShotId: String? = null
    ): VideoWorkspace {
        val workspace = load()
        val now = System.currentTimeMillis()
        val updated = workspace.copy(
            projects = workspace.projects.map { project ->
                if (project.id != projectId) return@map project

                project.copy(
                    episodes = project.episodes.map { episode ->
                        if (episode.id != episodeId) return@map episode

                        // indexOfFirst gives -1 for an unknown id, which takeIf turns into null so
                        // the end of the list is used.
                        val insertAt = afterShotId
                            ?.let { shotId ->
                                episode.shots.indexOfFirst { shot -> shot.id == shotId }
                                    .takeIf { index -> index >= 0 }
                                    ?.plus(1)
                            }
                            ?: episode.shots.size

                        val mutableShots = episode.shots.toMutableList()
                        val safeIndex = insertAt.coerceIn(0, mutableShots.size)
                        mutableShots.add(
                            safeIndex,
                            StoryboardShot(
                                id = UUID.randomUUID().toString(),
                                title = "镜头 ${mutableShots.size + 1}",
                                videoPromptFields = project.defaultVideoPromptFields,
                                durationSeconds = project.defaultDurationSeconds,
                                durationMode = project.defaultDurationMode,
                                settingsSource = "project",
                                ratio = project.defaultRatio,
                                resolution = project.defaultResolution,
                                updatedAt = now
                            )
                        )

                        episode.copy(
                            shots = normalizeShotOrder(mutableShots, now),
                            updatedAt = now
                        )
                    },
                    updatedAt = now
                )
            }
        )

        save(updated)
        return updated
    }

    /**
     * Removes the shot, drops its id from part outputs and from every batch, removes outputs and
     * batches left without shots, writes directly and then deletes the shot's files if nothing
     * else names them.
     */
    @Synchronized
    fun deleteShot(
        projectId: String,
        episodeId: String,
        shotId: String
    ): VideoWorkspace {
        val workspace = load()
        val now = System.currentTimeMillis()
        // Set inside the map lambda; it stays null when the project, episode or shot is missing,
        // and then nothing is written.
        var deletedShot: StoryboardShot? = null

        val updated = workspace.copy(
            projects = workspace.projects.map { project ->
                if (project.id != projectId) return@map project

                project.copy(
                    episodes = project.episodes.map { episode ->
                        if (episode.id != episodeId) return@map episode

                        deletedShot = episode.shots.firstOrNull { shot -> shot.id == shotId }

                        episode.copy(
                            shots = normalizeShotOrder(
                                episode.shots.filterNot { shot -> shot.id == shotId },
                                now
                            ),
                            partOutputs = episode.partOutputs.map { output ->
                                output.copy(shotIds = output.shotIds.filterNot { value -> value == shotId })
                            }.filter { output -> output.shotIds.isNotEmpty() },
                            updatedAt = now
                        )
                    },
                    updatedAt = now
                )
            }
        )

        if (deletedShot == null) return workspace

        // The shot id is matched in every batch of the workspace, not only in this episode's.
        val cleaned = updated.copy(
            batches = updated.batches
                .map { batch -> batch.copy(shotIds = batch.shotIds.filterNot { value -> value == shotId }) }
                .filter { batch -> batch.shotIds.isNotEmpty() }
        )

        // Written directly, because save() would bring back the removed shot and the emptied
        // batches from disk.
        synchronized(PROCESS_WORKSPACE_LOCK) { withWorkspaceFileLock { writeWorkspaceLocked(cleaned) } }

        // The list may hold blank paths and duplicates: the helper returns on blanks, and a second
        // delete of a path finds no file.
        val filesToDelete = listOf(
            deletedShot?.storyboardImagePath.orEmpty(),
            deletedShot?.resultVideoPath.orEmpty(),
            deletedShot?.audioPath.orEmpty(),
            deletedShot?.soundEffectPath.orEmpty()
        ) + (deletedShot?.videoCandidates.orEmpty().map { candidate -> candidate.videoPath }) +
            (deletedShot?.speechLines.orEmpty().map { line -> line.audioPath })

        filesToDelete.forEach { path ->
            deleteManagedVideoIfUnreferenced(path, cleaned)
        }

        return cleaned
    }

    /**
     * Copies the shot right after the original under a new id, keeping its text and references but
     * clearing the generated video, candidates, task ids, continuity results and frame images;
     * speech lines get new ids and lose their audio. The storyboard image path is kept, so both
     * shots name one file, which deletion keeps while either does.
     */
    @Synchronized
    fun duplicateShot(
        projectId: String,
        episodeId: String,
        shotId: String
    ): VideoWorkspace {
        val workspace = load()
        val now = System.currentTimeMillis()
        val updated = workspace.copy(
            projects = workspace.projects.map { project ->
                if (project.id != projectId) return@map project

                project.copy(
                    episodes = project.episodes.map { episode ->
                        if (episode.id != episodeId) return@map episode

                        val index = episode.shots.indexOfFirst { shot -> shot.id == shotId }
                        if (index < 0) return@map episode

                        val original = episode.shots[index]
                        val duplicated = original.copy(
                            id = UUID.randomUUID().toString(),
                            title = "${original.title.ifBlank { "镜头 ${index + 1}" }} 副本",
                            videoCandidates = emptyList(),
                            adoptedCandidateId = "",
                            resultVideoPath = "",
                            status = "idle",
                            reviewStatus = "pending",
                            promptStatus = "draft",
                            generationSummary = "",
                            regenerateReason = "",
                            taskId = "",
                            errorMessage = "",
                            audioTaskId = "",
                            soundEffectTaskId = "",
                            lastGenerationPrompt = "",
                            firstFrameImagePath = "",
                            speechLines = resetSpeechLinesForNewShot(original.speechLines),
                            continuityGenerated = false,
                            continuitySummary = "",
                            continuityLocked = false,
                            lastFrameImagePath = "",
                            continuityGeneratedAt = 0L,
                            updatedAt = now
                        )
                        val mutableShots = episode.shots.toMutableList()
                        mutableShots.add(index + 1, duplicated)
                        episode.copy(
                            shots = normalizeShotOrder(mutableShots, now),
                            updatedAt = now
                        )
                    },
                    updatedAt = now
                )
            }
        )

        save(updated)
        return updated
    }

// Storyboard shot editing: splitting one shot into two and merging two adjacent shots into one.
// Each operation saves the workspace and then removes managed media files that are no longer referenced.
    @Synchronized
    fun splitShot(
        projectId: String,
        episodeId: String,
        shotId: String,
    ): VideoWorkspace {
        val workspace = load()
        val now = System.currentTimeMillis()
        var originalShot: StoryboardShot? = null
        val updatedProjects = workspace.projects.map { project ->
            if (project.id != projectId) return@map project
            project.copy(
                episodes = project.episodes.map { episode ->
                    if (episode.id != episodeId) return@map episode
                    val index = episode.shots.indexOfFirst { it.id == shotId }
                    if (index < 0) return@map episode
                    originalShot = episode.shots[index]
                    val oldShot = episode.shots[index]
                    // The first half (rounded up) of the speech lines stays with the first shot.
                    val firstLineCount = (oldShot.speechLines.size + 1) / 2
                    // Example: 5 lines split 3 and 2, 1 line gives 1 and 0, no lines give two
                    // empty lists; both halves get fresh line ids without audio.
                    val firstLines = resetSpeechLinesForNewShot(oldShot.speechLines.take(firstLineCount))
                    val secondLines = resetSpeechLinesForNewShot(oldShot.speechLines.drop(firstLineCount))
                    // Each half is at least 2 seconds: 9 gives 4 and 5, 10 gives 5 and 5, 3 gives
                    // 2 and 2, so short shots grow in total length.
                    val firstDuration = (oldShot.durationSeconds / 2).coerceAtLeast(2)
                    val secondDuration = (oldShot.durationSeconds - firstDuration).coerceAtLeast(2)
                    // The first half keeps the original id, position and storyboard image; like
                    // the second half it starts pending, without audio, result video or
                    // candidates.
                    val firstShot = oldShot.copy(
                        title = "${oldShot.title.ifBlank { "镜头 ${index + 1}" }} A",
                        speechLines = firstLines,
                        dialogue = ShotSpeechPlanner.dialogueText(firstLines),
                        narration = ShotSpeechPlanner.narrationText(firstLines),
                        durationSeconds = firstDuration,
                        audioStatus = "idle",
                        audioErrorMessage = "",
                        audioPath = "",
                        audioUpdatedAt = 0L,
                        soundEffectPath = "",
                        soundEffectStatus = "",
                        status = "pending",
                        storyboardStatus = "draft",
                        errorMessage = "",
                        resultVideoPath = "",
                        resultVideoUrl = "",
                        videoS3Key = "",
                        videoCandidates = emptyList(),
                        remoteAudioUrl = "",
                        videoApproved = false,
                        remoteAudioStatus = "",
                        updatedAt = now,
                    )
                    // The second half gets a new id and shares the original's storyboard image;
                    // its entry state stays the original's, or becomes the original's exit state
                    // when that is blank.
                    val secondShot = oldShot.copy(
                        id = UUID.randomUUID().toString(),
                        title = "${oldShot.title.ifBlank { "镜头 ${index + 1}" }} B",
                        speechLines = secondLines,
                        dialogue = ShotSpeechPlanner.dialogueText(secondLines),
                        narration = ShotSpeechPlanner.narrationText(secondLines),
                        entryState = oldShot.entryState.ifBlank { oldShot.exitState },
                        durationSeconds = secondDuration,
                        audioStatus = "idle",
                        audioErrorMessage = "",
                        audioPath = "",
                        audioUpdatedAt = 0L,
                        soundEffectPath = "",
                        soundEffectStatus = "",
                        taskId = "",
                        status = "pending",
                        storyboardStatus = "draft",
                        errorMessage = "",
                        resultVideoPath = "",
                        resultVideoUrl = "",
                        videoS3Key = "",
                        videoCandidates = emptyList(),
                        remoteAudioUrl = "",
                        videoApproved = false,
                        remoteAudioS3Key = "",
                        remoteAudioStatus = "",
                        remoteAudioReady = false,
                        updatedAt = now,
                    )
                    val shots = episode.shots.toMutableList().apply {
                        set(index, firstShot)
                        add(index + 1, secondShot)
                    }
                    episode.copy(
                        shots = normalizeShotOrder(shots, now),
                        updatedAt = now,
                    )
                },
                updatedAt = now,
            )
        }
        // No matching shot leaves originalShot null, and the loaded workspace is returned without
        // saving.
        val shotToSplit = originalShot ?: return workspace
        val splitWorkspace = workspace.copy(projects = updatedProjects)
        // save() suffices here because nothing disappears: the first half keeps its id and wins
        // the merge with its new timestamp, and the second half is new. The original's generated
        // files are then named by neither half and get deleted if unreferenced.
        save(splitWorkspace)
        (
            listOf(shotToSplit.resultVideoPath, shotToSplit.audioPath, shotToSplit.soundEffectPath) +
                shotToSplit.videoCandidates.map { it.videoPath } +
                shotToSplit.speechLines.map { it.audioPath }
            ).forEach { path -> deleteManagedVideoIfUnreferenced(path, splitWorkspace) }
        return splitWorkspace
    }

    /**
     * Joins a shot with the one right after it under the first shot's id; the last shot or an
     * unknown id changes nothing and returns the loaded workspace.
     */
    @Synchronized
    fun mergeShots(
        projectId: String,
        episodeId: String,
        firstShotId: String,
    ): VideoWorkspace {
        val workspace = load()
        val now = System.currentTimeMillis()
        var firstOriginalShot: StoryboardShot? = null
        var secondOriginalShot: StoryboardShot? = null
        val updatedProjects = workspace.projects.map { project ->
            if (project.id != projectId) return@map project
            project.copy(
                episodes = project.episodes.map { episode ->
                    if (episode.id != episodeId) return@map episode
                    val index = episode.shots.indexOfFirst { it.id == firstShotId }
                    // Rejects -1 and the last index: with 4 shots the index must lie in 0..2 so
                    // that index + 1 exists.
                    if (index !in 0 until episode.shots.lastIndex) return@map episode
                    val firstShot = episode.shots[index]
                    val secondShot = episode.shots[index + 1]
                    firstOriginalShot = firstShot
                    secondOriginalShot = secondShot
                    val mergedSpeechLines = resetSpeechLinesForNewShot(firstShot.speechLines + secondShot.speechLines)
                    // Text fields join with a newline, titles with a plus sign, durations add up
                    // (4 and 6 give 10), id lists concatenate without duplicates, the name maps
                    // combine so the second shot's entry wins on a shared id, and the exit state
                    // comes from the second shot unless blank. All generated audio and video is
                    // cleared.
                    val mergedShot = firstShot.copy(
                        title = listOf(firstShot.title, secondShot.title)
                            .filter { it.isNotBlank() }
                            .joinToString(" + "),
                        scene = joinShotText(firstShot.scene, secondShot.scene),
                        visualPrompt = joinShotText(firstShot.visualPrompt, secondShot.visualPrompt),
                        action = joinShotText(firstShot.action, secondShot.action),
                        continuityNotes = joinShotText(firstShot.continuityNotes, secondShot.continuityNotes),
                        exitState = secondShot.exitState.ifBlank { firstShot.exitState },
                        speechLines = mergedSpeechLines,
                        dialogue = ShotSpeechPlanner.dialogueText(mergedSpeechLines),
                        narration = ShotSpeechPlanner.narrationText(mergedSpeechLines),
                        audioCues = (firstShot.audioCues + secondShot.audioCues).distinct(),
                        durationSeconds = firstShot.durationSeconds + secondShot.durationSeconds,
                        referenceAssetIds = (firstShot.referenceAssetIds + secondShot.referenceAssetIds).distinct(),
                        referenceAssetNames = firstShot.referenceAssetNames + secondShot.referenceAssetNames,
                        manualReferenceAssetIds = (
                            firstShot.manualReferenceAssetIds + secondShot.manualReferenceAssetIds
                            ).distinct(),
                        characterIds = (firstShot.characterIds + secondShot.characterIds).distinct(),
                        projectAssetIds = (firstShot.projectAssetIds + secondShot.projectAssetIds).distinct(),
                        audioStatus = "idle",
                        audioErrorMessage = "",
                        audioPath = "",
                        audioUpdatedAt = 0L,
                        soundEffectPath = "",
                        soundEffectStatus = "",
                        status = "pending",
                        storyboardStatus = "draft",
                        errorMessage = "",
                        resultVideoPath = "",
                        resultVideoUrl = "",
                        videoS3Key = "",
                        videoCandidates = emptyList(),
                        remoteAudioUrl = "",
                        videoApproved = false,
                        remoteAudioS3Key = "",
                        remoteAudioStatus = "",
                        remoteAudioReady = false,
                        updatedAt = now,
                    )
                    val mergedShots = episode.shots.toMutableList().apply {
                        set(index, mergedShot)
                        removeAt(index + 1)
                    }
                    // Part outputs that listed the second shot now list the first instead, with
                    // duplicates removed so a part holding both lists it once.
                    episode.copy(
                        shots = normalizeShotOrder(mergedShots, now),
                        partOutputs = episode.partOutputs.map { part ->
                            part.copy(
                                shotIds = part.shotIds
                                    .map { shotId -> if (shotId == secondShot.id) firstShot.id else shotId }
                                    .distinct(),
                            )
                        },
                        updatedAt = now,
                    )
                },
                updatedAt = now,
            )
        }
        val mergedShot = firstOriginalShot ?: return workspace
        val removedShot = secondOriginalShot ?: return workspace
        // Batches get the same remapping, so a batch that tracked the removed shot now tracks the
        // merged one.
        val mergedWorkspace = workspace.copy(
            projects = updatedProjects,
            batches = workspace.batches.map { batch ->
                batch.copy(shotIds = batch.shotIds.map { shotId -> if (shotId == removedShot.id) firstShotId else shotId }.distinct())
            },
        )
        // Written directly because the second shot is removed. Files of both originals are then
        // offered for deletion; the merged shot cleared its own paths, so any of those files that
        // nothing else names is deleted.
        synchronized(PROCESS_WORKSPACE_LOCK) { withWorkspaceFileLock { writeWorkspaceLocked(mergedWorkspace) } }
        (
            listOf(
                removedShot.storyboardImagePath,
                removedShot.resultVideoPath,
                removedShot.audioPath,
                removedShot.soundEffectPath,
            ) +
                removedShot.videoCandidates.map { it.videoPath } +
                removedShot.speechLines.map { it.audioPath } +
                listOf(mergedShot.resultVideoPath, mergedShot.audioPath, mergedShot.soundEffectPath) +
                mergedShot.videoCandidates.map { it.videoPath } +
                mergedShot.speechLines.map { it.audioPath }
            ).forEach { path -> deleteManagedVideoIfUnreferenced(path, mergedWorkspace) }
        return mergedWorkspace
    }

    /**
     * Takes the shot out and reinserts it at targetIndex, clamped to the shortened list. Example:
     * [a, b, c] moving a to 5 clamps to 2 and gives [b, c, a], renumbered 0..2.
     */
    @Synchronized
    fun moveShot(projectId: String, episodeId: String, shotId: String, targetIndex: Int): VideoWorkspace {
        val current = load()
        val now = System.currentTimeMillis()
        val projects = current.projects.map { project ->
            if (project.id != projectId) return@map project
            project.copy(
                episodes = project.episodes.map { episode ->
                    if (episode.id != episodeId) return@map episode
                    val currentIndex = episode.shots.indexOfFirst { it.id == shotId }
                    if (currentIndex < 0 || episode.shots.isEmpty()) return@map episode
                    val mutable = episode.shots.toMutableList()
                    val moving = mutable.removeAt(currentIndex)
                    val safeTarget = targetIndex.coerceIn(0, mutable.size)
                    mutable.add(safeTarget, moving)
                    episode.copy(
                        shots = normalizeShotOrder(mutable, now),
                        updatedAt = now
                    )
                },
                updatedAt = now
            )
        }
        return current.copy(projects = projects).also { save(it) }
    }

    /**
     * The previous path comes from a separate load before updateShot writes; the old file is
     * deleted only when it differs from the new one and nothing in the saved workspace, such as a
     * duplicated shot, still names it.
     */
    @Synchronized
    fun setStoryboardImage(
        projectId: String,
        episodeId: String,
        shotId: String,
        imagePath: String
    ): VideoWorkspace {
        val previousPath = load()
            .projects.firstOrNull { it.id == projectId }
            ?.episodes?.firstOrNull { it.id == episodeId }
            ?.shots?.firstOrNull { it.id == shotId }
            ?.storyboardImagePath
            .orEmpty()
        val updated = updateShot(
            projectId = projectId,
            episodeId = episodeId,
            shotId = shotId
        ) { shot ->
            shot.copy(storyboardImagePath = imagePath)
        }
        if (previousPath.isNotBlank() && previousPath != imagePath) {
            deleteManagedVideoIfUnreferenced(previousPath, updated)
        }
        return updated
    }

    /**
     * Attaches assets to one shot in two passes. First the incoming assets are folded into the
     * project's list, deduplicated by id and file path, and every reference id in characters,
     * project assets and all shots is rewritten to its canonical id. Then the target shot gains
     * the canonical ids as manual and ordinary references, its names are renumbered, and
     * StoryboardPromptComposer applies prompt parameters and syncs references against that
     * project. An empty list returns the loaded workspace unsaved.
     */
    @Synchronized
    fun addShotReferenceAssets(
        projectId: String,
        episodeId: String,
        shotId: String,
        assets: List<VideoReferenceAsset>
    ): VideoWorkspace {
        if (assets.isEmpty()) return load()
        val current = load()
        val now = System.currentTimeMillis()
        val projects = current.projects.map { currentProject ->
            if (currentProject.id != projectId) return@map currentProject

            // Example: the project holds A at /files/a.jpg and B arrives with the same path in
            // other letter case, so idMap is {B to A}: B is never stored and every shot names A.
            val assetMerge = mergeReferenceAssets(currentProject.referenceAssets, assets)
            val projectWithCanonicalAssets = currentProject.copy(
                characters = currentProject.characters.map { character ->
                    character.copy(
                        referenceAssetIds = remapReferenceIds(character.referenceAssetIds, assetMerge.idMap)
                    )
                },
                projectAssets = currentProject.projectAssets.map { asset ->
                    asset.copy(
                        referenceAssetIds = remapReferenceIds(asset.referenceAssetIds, assetMerge.idMap)
                    )
                },
                episodes = currentProject.episodes.map { episode ->
                    episode.copy(
                        shots = episode.shots.map { shot ->
                            shot.copy(
                                referenceAssetIds = remapReferenceIds(shot.referenceAssetIds, assetMerge.idMap),
                                referenceAssetNames = remapReferenceNames(shot.referenceAssetNames, assetMerge.idMap),
                                manualReferenceAssetIds = remapReferenceIds(shot.manualReferenceAssetIds, assetMerge.idMap),
                                firstFrameReferenceAssetId = assetMerge.idMap[shot.firstFrameReferenceAssetId] ?: shot.firstFrameReferenceAssetId,
                                lastFrameReferenceAssetId = assetMerge.idMap[shot.lastFrameReferenceAssetId] ?: shot.lastFrameReferenceAssetId
                            )
                        }
                    )
                },
                referenceAssets = assetMerge.assets,
                updatedAt = currentProject.updatedAt
            )
            projectWithCanonicalAssets.copy(
                episodes = projectWithCanonicalAssets.episodes.map { episode ->
                    if (episode.id != episodeId) return@map episode
                    episode.copy(
                        shots = episode.shots.map { shot ->
                            if (shot.id != shotId) return@map shot
                            // Remapped again so this shot's copy starts from the same canonical
                            // ids the first pass wrote.
                            val existingReferenceIds = remapReferenceIds(shot.referenceAssetIds, assetMerge.idMap)
                            val existingReferenceNames = remapReferenceNames(shot.referenceAssetNames, assetMerge.idMap)
                            val existingManualIds = remapReferenceIds(shot.manualReferenceAssetIds, assetMerge.idMap)
                            val safeShotBase = shot.copy(
                                referenceAssetIds = existingReferenceIds,
                                referenceAssetNames = existingReferenceNames,
                                manualReferenceAssetIds = existingManualIds,
                                firstFrameReferenceAssetId = assetMerge.idMap[shot.firstFrameReferenceAssetId] ?: shot.firstFrameReferenceAssetId,
                                lastFrameReferenceAssetId = assetMerge.idMap[shot.lastFrameReferenceAssetId] ?: shot.lastFrameReferenceAssetId
                            )
                            // Incoming assets reduced to their canonical ids, so an asset folded
                            // into an existing one adds the existing id.
                            val incomingManualIds = assets
                                .map { it.idMapValue(assetMerge.idMap) }
                                .filter { it.isNotBlank() }
                                .distinct()
                            val manualIds = (
                                safeShotBase.manualReferenceAssetIds + incomingManualIds
                                ).distinct()
                            // Ordinary references are the shot's existing ones followed by every
                            // manual one, in first-seen order without duplicates.
                            val ids = (safeShotBase.referenceAssetIds + manualIds)
                                .distinct()
                            // Names are kept only for ids that are not first/last frame references.
                            val ordinaryIds = ids
                                .filterNot { it == safeShotBase.firstFrameReferenceAssetId || it == safeShotBase.lastFrameReferenceAssetId }
                            val canonicalNames = normalizeShotReferenceNames(
                                storedNames = safeShotBase.referenceAssetNames,
                                ordinaryReferenceIds = ordinaryIds
                            )
                            Log.d(
                                "HuiyuAssetTrace",
                                "addShotReferenceAssets project=$projectId episode=$episodeId shot=$shotId incoming=${assets.map { it.id }} canonical=$incomingManualIds before=${shot.referenceAssetIds} after=$ids names=$canonicalNames"
                            )
                            StoryboardPromptComposer.syncReferences(
                                shot = StoryboardPromptComposer.applyPromptParameters(
                                    safeShotBase.copy(
                                        referenceAssetIds = ids,
                                        referenceAssetNames = canonicalNames,
                                        manualReferenceAssetIds = manualIds,
                                        updatedAt = now
                                    )
                                ),
                                project = projectWithCanonicalAssets
                            )
                        },
                        updatedAt = now
                    )
                },
                updatedAt = now
            )
        }
        return current.copy(projects = projects).also { save(it) }
    }

    // Deduplicates reference assets by id, then by normalized local path, and records
    // which incoming ids were folded into an existing asset.
    private fun mergeReferenceAssets(
        existing: List<VideoReferenceAsset>,
        incoming: List<VideoReferenceAsset>
    ): ReferenceAssetMerge {
        val canonical = mutableListOf<VideoReferenceAsset>()
        val byId = mutableMapOf<String, VideoReferenceAsset>()
        val byPath = mutableMapOf<String, VideoReferenceAsset>()
        val idMap = mutableMapOf<String, String>()

        // The id match is checked before the path match, and the first asset to claim an id or
        // path becomes canonical, so existing assets win over incoming ones; an asset without a
        // usable path can only match by id. An asset kept as canonical gets no idMap entry, so
        // lookups fall back to its own id.
        fun addCanonical(asset: VideoReferenceAsset): VideoReferenceAsset {
            val normalizedPath = normalizedAssetPath(asset.localPath)
            val sameId = byId[asset.id]
            if (sameId != null) {
                idMap[asset.id] = sameId.id
                return sameId
            }
            val samePath = normalizedPath?.let(byPath::get)
            if (samePath != null) {
                idMap[asset.id] = samePath.id
                return samePath
            }
            canonical += asset
            byId[asset.id] = asset
            normalizedPath?.let { byPath[it] = asset }
            return asset
        }

        // existing goes first, which also collapses duplicates already present in the project's
        // list.
        existing.forEach(::addCanonical)
        incoming.forEach(::addCanonical)
        return ReferenceAssetMerge(canonical, idMap)
    }

    /**
     * Example: [B, A, ''] with {B to A} gives [A]: the mapped duplicate and the blank id both
     * disappear.
     */
    private fun remapReferenceIds(ids: List<String>, idMap: Map<String, String>): List<String> =
        ids.map { idMap[it] ?: it }.filter(String::isNotBlank).distinct()

    /**
     * When two ids map to the same canonical id, the first name met stays; blank ids and names are
     * dropped. Example: {B: door, A: gate} with {B to A}, B met first, gives {A: door}.
     */
    private fun remapReferenceNames(
        names: Map<String, String>,
        idMap: Map<String, String>
    ): Map<String, String> = buildMap {
        names.forEach { (id, name) ->
            val mappedId = idMap[id] ?: id
            if (mappedId.isNotBlank() && name.isNotBlank() && !containsKey(mappedId)) {
                put(mappedId, name)
            }
        }
    }

    /**
     * Returns names only for the listed ids, in their order: a stored non-blank name is kept
     * trimmed, and each remaining id gets 图N numbered after the highest 图N kept. Example: stored
     * {a: 图2, b: blank}, ids [a, b, c] give {a: 图2, b: 图3, c: 图4}. Names of ids not listed are
     * dropped.
     */
    private fun normalizeShotReferenceNames(
        storedNames: Map<String, String>,
        ordinaryReferenceIds: List<String>
    ): Map<String, String> {
        val selectedIds = ordinaryReferenceIds.filter { it.isNotBlank() }.distinct()
        val result = linkedMapOf<String, String>()
        selectedIds.forEach { id ->
            storedNames[id]?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { result[id] = it }
        }

        // Continue numbering after the highest "图N" name already in use
        val usedNumbers = "^图(\\d+)$".toRegex()
            .let { pattern ->
                result.values.mapNotNull { pattern.matchEntire(it)?.groupValues?.getOrNull(1)?.toIntOrNull() }
            }
        var nextNumber = (usedNumbers.maxOrNull() ?: 0) + 1
        selectedIds.filter { !result.containsKey(it) }.forEach { id ->
            result[id] = "图$nextNumber"
            nextNumber += 1
        }
        return result
    }

    /**
     * Same lookup as remapReferenceIds for one asset, without the blank filter; its caller filters
     * blanks afterwards.
     */
    private fun VideoReferenceAsset.idMapValue(idMap: Map<String, String>): String {
        return idMap[id] ?: id
    }

    /**
     * Blank paths give null so they match nothing; a canonicalPath failure falls back to the
     * trimmed text, and lowercasing makes /Files/A.jpg and /files/a.jpg equal.
     */
    private fun normalizedAssetPath(path: String): String? {
        val cleaned = path.trim().takeIf { it.isNotBlank() } ?: return null
        return runCatching { File(cleaned).canonicalPath }
            .getOrDefault(cleaned)
            .lowercase()
    }

    /**
     * Streams the file through SHA-256 in 8 KB chunks and returns lowercase hex; a missing, empty
     * or unreadable file gives null.
     */
    private fun fileDigest(file: File): String? {
        if (!file.isFile || file.length() <= 0L) return null
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count <= 0) break
                    digest.update(buffer, 0, count)
                }
            }
            digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        }.getOrNull()
    }

    /**
     * Finds an asset already stored for the same file across every project's reference and output
     * assets: first by normalized path, then by content. The first match in project order wins.
     * Its load() reads the workspace and may write it back like any other load.
     */
    private fun findExistingAssetByFile(file: File): VideoReferenceAsset? {
        val targetPath = normalizedAssetPath(file.absolutePath)
        val projects = load().projects
        projects.asSequence()
            .flatMap { project -> (project.referenceAssets + project.outputAssets).asSequence() }
            .firstOrNull { asset -> normalizedAssetPath(asset.localPath) == targetPath }
            ?.let { return it }

        // Lengths are compared before hashing, so only same-size candidates are read; a missing
        // candidate has length 0 and gives a null digest, which never equals the non-null target
        // digest.
        val targetDigest = fileDigest(file) ?: return null
        return projects.asSequence()
            .flatMap { project -> (project.referenceAssets + project.outputAssets).asSequence() }
            .firstOrNull { asset ->
                val candidate = File(asset.localPath)
                candidate.length() == file.length() && fileDigest(candidate) == targetDigest
            }
    }

    /**
     * Selected ids are looked up among the project's reference assets, unknown ids skipped, and
     * the matches are handed to addShotReferenceAssets, which loads again; no match makes that
     * call return the loaded workspace unsaved.
     */
    @Synchronized
    fun linkShotReferenceAssets(
        projectId: String,
        episodeId: String,
        shotId: String,
        assetIds: List<String>
    ): VideoWorkspace {
        val selectedIds = assetIds

        val project = load().projects.firstOrNull { it.id == projectId } ?: return load()
        val assets = project.referenceAssets
            .filter { it.id in selectedIds }

        return addShotReferenceAssets(projectId, episodeId, shotId, assets)
    }

    /**
     * Sets the first or last frame reference of one shot, opening choosing which; a null asset
     * clears that frame id. StoryboardPromptComposer.syncReferences then runs against the project
     * including the asset.
     */
    @Synchronized
    fun setShotFrameReference(
        projectId: String,
        episodeId: String,
        shotId: String,
        asset: VideoReferenceAsset?,
        opening: Boolean
    ): VideoWorkspace {
        val workspace = load()
        val now = System.currentTimeMillis()
        val updatedProjects = workspace.projects.map { project ->
            if (project.id != projectId) return@map project
            // distinctBy keeps the first entry per id, so an asset already in the project keeps
            // its stored record and the passed copy is ignored.
            val referenceAssets = (project.referenceAssets + listOfNotNull(asset)).distinctBy { it.id }
            val projectWithAssets = project.copy(referenceAssets = referenceAssets)
            val updatedEpisodes = projectWithAssets
                .episodes.map { episode ->
                    if (episode.id != episodeId) return@map episode
                    episode.copy(
                        updatedAt = now,
                        shots = episode.shots.map { shot ->
                            if (shot.id != shotId) return@map shot
                            val updatedShot = if (opening) {
                                shot.copy(firstFrameReferenceAssetId = asset?.id.orEmpty(), updatedAt = now)
                            } else {
                                shot.copy(lastFrameReferenceAssetId = asset?.id.orEmpty(), updatedAt = now)
                            }
                            StoryboardPromptComposer.syncReferences(updatedShot, projectWithAssets)
                        }
                    )
                }
            projectWithAssets.copy(episodes = updatedEpisodes, updatedAt = now)
        }
        return workspace.copy(projects = updatedProjects).also(::save)
    }

    /**
     * Detaches an asset from one shot only; the project's asset list and the file stay as they
     * are. A shot with no stored reference ids is treated as using every project asset except its
     * frame references, and removal stores that list. The id goes into hiddenReferenceIds, and
     * syncReferences runs against a project without the asset.
     */
    @Synchronized
    fun removeShotReferenceAsset(
        projectId: String,
        episodeId: String,
        shotId: String,
        assetId: String
    ): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val removedAsset = project.referenceAssets.firstOrNull { it.id == assetId } ?: return workspace
        return updateShot(projectId, episodeId, shotId) { shot ->
            val shotReferenceAssets = shot.referenceAssetIds.toSet().ifEmpty {
                project.referenceAssets.map { it.id }
                    .filter { it !in setOf(shot.firstFrameReferenceAssetId, shot.lastFrameReferenceAssetId) }
                    .toSet()
            }
            // An asset the shot does not use leaves it unchanged, though updateShot still stamps
            // the episode and project and saves.
            if (assetId !in shotReferenceAssets) return@updateShot shot
            val removedId = "del-$assetId"
            // The order list keeps the asset's own id; the del- marker is appended, or removed
            // again when a marker for this id is already present.
            val newOrder = shot.referenceOrderIds
                .ifEmpty {
                    project.referenceAssets.filter { asset ->
                        asset.id in shotReferenceAssets ||
                            asset.id == shot.firstFrameReferenceAssetId ||
                            asset.id == shot.lastFrameReferenceAssetId
                    }.map { it.id }
                }
                .toggle(removedId)
            // Example: map {x to a} when removing a becomes {x to del-a, a to del-a}.
            val newIdMap = shot.referenceIdMap.toMutableMap().also { map ->
                map.toList().forEach { (oldId, newId) ->
                    if (newId == assetId) map[oldId] = removedId
                }
                if (assetId !in map) map[assetId] = removedId
            }
            shot.copy(
                referenceAssetIds = (shotReferenceAssets - assetId).toList(),
                firstFrameReferenceAssetId = shot.firstFrameReferenceAssetId.takeIf { it != assetId }.orEmpty(),
                lastFrameReferenceAssetId = shot.lastFrameReferenceAssetId.takeIf { it != assetId }.orEmpty(),
                referenceOrderIds = newOrder,
                hiddenReferenceIds = shot.hiddenReferenceIds + assetId,
                referenceIdMap = newIdMap
            ).let { StoryboardPromptComposer.syncReferences(it, project.copy(referenceAssets = project.referenceAssets.filterNot { it.id == assetId })) }
        }
    }

    /**
     * Overrides the name only in this shot's referenceAssetNames; the asset lookup only guards,
     * returning without a write for an unknown id. Normalization on write then drops the name when
     * the id is not an ordinary reference of the shot, and replaces a blank name with a 图N name.
     */
    @Synchronized
    fun renameShotReferenceAsset(
        projectId: String,
        episodeId: String,
        shotId: String,
        assetId: String,
        newName: String
    ): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val asset = project.referenceAssets.firstOrNull { it.id == assetId } ?: return workspace
        return updateShot(projectId, episodeId, shotId) { shot ->
            shot.copy(referenceAssetNames = shot.referenceAssetNames + (assetId to newName.trim()))
        }
    }

// This file shows part of the class VideoProjectRepository. This part renames reference assets,
// adopts or discards shot video candidates, and sets shot speech lines and generated audio.
// Members used here that are declared elsewhere in the class:
//   fun load(): VideoWorkspace
//   fun save(workspace: VideoWorkspace)
//   fun updateShot(projectId: String, episodeId: String, shotId: String, transform: (StoryboardShot) -> StoryboardShot): VideoWorkspace
//   private fun deleteManagedVideoIfUnreferenced(path: String?, workspace: VideoWorkspace)
    @Synchronized
    fun renameReferenceAsset(projectId: String, assetId: String, newName: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val asset = project.referenceAssets.firstOrNull { it.id == assetId } ?: return workspace
        // A blank name keeps the old one and so counts as no change, returning without a write.
        val cleanName = newName.trim().ifBlank { asset.name }
        if (cleanName == asset.name) return workspace
        val oldReference = "@${asset.name}"
        val newReference = "@$cleanName"
        val renamedAssets = project.referenceAssets.map {
            if (it.id == assetId) it.copy(name = cleanName) else it
        }
        // A shot is touched when it references the asset or its prompt contains @ and the old name
        // in any letter case; every case variant of that token takes the new spelling, and only
        // touched shots are stamped.
        val renamedEpisodes = project.episodes.map { episode ->
            val shots = episode.shots.map { shot ->
                val referenced = assetId in shot.referenceAssetIds ||
                    shot.visualPrompt.contains(oldReference, true)
                if (!referenced) {
                    shot
                } else {
                    shot.copy(
                        visualPrompt = shot.visualPrompt.replace(
                            Regex(Regex.escape(oldReference), RegexOption.IGNORE_CASE),
                            newReference
                        ),
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }
            episode.copy(shots = shots)
        }
        val renamedProject = project.copy(
            referenceAssets = renamedAssets,
            episodes = renamedEpisodes,
            updatedAt = System.currentTimeMillis()
        )
        val projects = workspace.projects.map { if (it.id == projectId) renamedProject else it }
        val saved = workspace.copy(projects = projects)
        save(saved)
        return saved
    }

    /**
     * Copies the candidate's path, cover, size, seed, fingerprint and effective prompt into the
     * shot's result fields; a duration of 0 or below keeps the shot's previous duration, and a
     * blank source becomes VideoGenerationTaskStore.SOURCE_GENERATED. An unknown candidate leaves
     * the shot as it is, though updateShot still stamps and saves.
     */
    @Synchronized
    fun adoptShotCandidate(
        projectId: String,
        episodeId: String,
        shotId: String,
        candidateId: String
    ): VideoWorkspace = updateShot(projectId, episodeId, shotId) { shot ->
        val candidate = shot.videoCandidates.firstOrNull { it.id == candidateId }
            ?: return@updateShot shot
        shot.copy(
            resultVideoPath = candidate.videoPath,
            coverPath = candidate.coverPath,
            videoWidth = candidate.videoWidth,
            videoHeight = candidate.videoHeight,
            videoDurationMs = candidate.videoDurationMs.takeIf { it > 0L } ?: shot.videoDurationMs,
            videoSource = candidate.source.ifBlank { VideoGenerationTaskStore.SOURCE_GENERATED },
            videoSeed = candidate.seed,
            videoFingerprint = candidate.fingerprint,
            videoEffectivePrompt = candidate.effectivePrompt,
            videoUpdatedAt = System.currentTimeMillis(),
            adoptedCandidateId = candidate.id
        )
    }

    /**
     * Removes one candidate and picks what the shot shows next. Example: candidates [c1, c2, c3]
     * with c2 adopted: discarding c2 adopts c1, discarding c3 keeps c2. Without a replacement
     * every result field is cleared to empty or zero.
     */
    @Synchronized
    fun discardShotCandidate(
        projectId: String,
        episodeId: String,
        shotId: String,
        candidateId: String
    ): VideoWorkspace {
        val current = load()
        val shot = current.projects.firstOrNull { it.id == projectId }
            ?.episodes
            ?.firstOrNull { it.id == episodeId }
            ?.shots
            ?.firstOrNull { it.id == shotId }
            ?: return current
        val removed = shot.videoCandidates.firstOrNull { it.id == candidateId } ?: return current
        val remaining = shot.videoCandidates.filterNot { it.id == candidateId }
        // When the adopted id names no remaining candidate, for instance because it is blank, the
        // replacement is null even if candidates remain.
        val replacement = when {
            shot.adoptedCandidateId != candidateId ->
                remaining.firstOrNull { it.id == shot.adoptedCandidateId }
            else -> remaining.firstOrNull()
        }
        // remaining and replacement come from the earlier load, while the transform applies them
        // to the shot as updateShot loads it again.
        val updated = updateShot(projectId, episodeId, shotId) { current ->
            current.copy(
                videoCandidates = remaining,
                adoptedCandidateId = replacement?.id.orEmpty(),
                resultVideoPath = replacement?.videoPath.orEmpty(),
                coverPath = replacement?.coverPath.orEmpty(),
                videoWidth = replacement?.videoWidth ?: 0,
                videoHeight = replacement?.videoHeight ?: 0,
                videoDurationMs = replacement?.videoDurationMs ?: 0L,
                videoSource = replacement?.source.orEmpty(),
                videoSeed = replacement?.seed ?: 0L,
                videoFingerprint = replacement?.fingerprint.orEmpty(),
                videoEffectivePrompt = replacement?.effectivePrompt.orEmpty(),
                videoUpdatedAt = if (replacement == null) 0L else System.currentTimeMillis()
            )
        }
        // The file is kept while anything else in the saved workspace, such as another shot's
        // result, still names it.
        deleteManagedVideoIfUnreferenced(removed.videoPath, updated)
        return updated
    }

    /**
     * lockedAt records when the lock was set and returns to 0 on unlock.
     */
    @Synchronized
    fun setShotGenerationLocked(
        projectId: String,
        episodeId: String,
        shotId: String,
        locked: Boolean
    ): VideoWorkspace = updateShot(projectId, episodeId, shotId) { shot ->
        shot.copy(
            generationLocked = locked,
            lockedAt = if (locked) System.currentTimeMillis() else 0L
        )
    }

    /**
     * Queues the shot's dubbing for ShortDramaAudioWorker, which stores the audio on the shot; the
     * shot shows as generating until then.
     */
    fun generateShotAudio(projectId: String, episodeId: String, shotId: String): VideoWorkspace {
        // The generating status is saved before the work is enqueued, so the stored shot shows it
        // by the time the worker can run.
        val workspace = updateShot(projectId, episodeId, shotId) { it.copy(audioStatus = "generating", audioErrorMessage = "") }
        ShortDramaAudioWorker.enqueue(androidx.work.WorkManager.getInstance(appContext), projectId, episodeId, shotId)
        return workspace
    }

    /**
     * Audio-driven lip sync: the shot's mouth follows its generated dubbing, which the merge lays
     * under the video; the dubbing is queued as in generateShotAudio.
     */
    fun generateLipSync(projectId: String, episodeId: String, shotId: String): VideoWorkspace {
        // Two saves happen: this one sets audio-driven lip sync and turns generated audio on, then
        // generateShotAudio marks the audio as generating and enqueues it.
        updateShot(projectId, episodeId, shotId) { it.copy(lipSyncMode = ShotLipSyncMode.AUDIO_DRIVEN, useGeneratedAudio = true) }
        return generateShotAudio(projectId, episodeId, shotId)
    }

    /**
     * Replaces the shot's lines after trimming, clamping speed to 0.5..2, pitch to -1..1 and
     * pauses to 0..10000 ms, and dropping lines with blank text; each line is stamped. Example:
     * speed 3.0 becomes 2.0 here, whereas normalizeWorkspace would reset a stored 3.0 to 1.0.
     */
    @Synchronized
    fun setShotSpeechLines(
        projectId: String,
        episodeId: String,
        shotId: String,
        lines: List<ShotSpeechLine>,
        invalidateMergedAudio: Boolean = true
    ): VideoWorkspace {
        val current = load()
        val before = current.projects.find { it.id == projectId }
            ?.episodes?.find { it.id == episodeId }
            ?.shots?.find { it.id == shotId }
            ?: return current
        val normalized = lines.map {
            it.copy(
                id = it.id.ifBlank { UUID.randomUUID().toString() },
                speaker = it.speaker.trim(),
                text = it.text.trim(),
                voiceProfileId = it.voiceProfileId.trim(),
                speed = it.speed.coerceIn(0.5f, 2f),
                pitch = it.pitch.coerceIn(-1f, 1f),
                pauseBeforeMs = it.pauseBeforeMs.coerceIn(0, 10_000),
                pauseAfterMs = it.pauseAfterMs.coerceIn(0, 10_000),
                updatedAt = System.currentTimeMillis()
            )
        }.filter { it.text.isNotBlank() }
        val updated = updateShot(projectId, episodeId, shotId) { shot ->
            shot.copy(
                speechLines = normalized,
                audioPath = if (invalidateMergedAudio) "" else shot.audioPath,
                audioSource = if (invalidateMergedAudio) "" else shot.audioSource,
                audioErrorMessage = if (invalidateMergedAudio) "" else shot.audioErrorMessage,
                audioGeneratedAt = if (invalidateMergedAudio) 0L else shot.audioGeneratedAt,
                generatedAudioSignature = if (invalidateMergedAudio) "" else shot.generatedAudioSignature
            )
        }
        // Audio files of old lines that no new line still names are offered for deletion; a kept
        // line with the same audioPath keeps its file.
        val retained = normalized.mapNotNull { it.audioPath.takeIf(String::isNotBlank) }.toSet()
        before.speechLines
            .mapNotNull { it.audioPath.takeIf(String::isNotBlank) }
            .filter { it !in retained }
            .forEach { deleteManagedVideoIfUnreferenced(it, updated) }
        // The merged shot audio was cleared above, so its old file is offered for deletion only in
        // that case.
        if (invalidateMergedAudio) deleteManagedVideoIfUnreferenced(before.audioPath, updated)
        return updated
    }

    /**
     * Stores a generated result: the lines exactly as given, without trimming or clamping, plus
     * the merged file path, status, error and generation time. audioSource is a fixed label,
     * extended with a colon and the model name when one is given.
     */
    @Synchronized
    fun setShotGeneratedAudio(
        projectId: String,
        episodeId: String,
        shotId: String,
        lines: List<ShotSpeechLine>,
        mergedPath: String,
        status: String,
        error: String = "",
        modelName: String = ""
    ): VideoWorkspace {
        val current = load()
        val before = current.projects.find { it.id == projectId }
            ?.episodes?.find { it.id == episodeId }
            ?.shots?.find { it.id == shotId }
            ?: return current
        val updated = updateShot(projectId, episodeId, shotId) { shot ->
            shot.copy(
                speechLines = lines,
                audioPath = mergedPath,
                audioSource = if (modelName.isBlank()) "dashscope" else "dashscope:$modelName",
                audioStatus = status,
                audioErrorMessage = error,
                audioGeneratedAt = System.currentTimeMillis(),
                generatedAudioSignature = shot.currentAudioSignature
            )
        }
        // Line audio files missing from the new lines are offered for deletion, as in
        // setShotSpeechLines.
        val retained = lines.mapNotNull { it.audioPath.takeIf(String::isNotBlank) }.toSet()
        before.speechLines
            .mapNotNull { it.audioPath.takeIf(String::isNotBlank) }
            .filter { it !in retained }
            .forEach { deleteManagedVideoIfUnreferenced(it, updated) }
        // The old merged file is offered only when a different path replaced it, so rewriting the
        // same path never deletes the new audio.
        if (before.audioPath.isNotBlank() && before.audioPath != mergedPath) {
            deleteManagedVideoIfUnreferenced(before.audioPath, updated)
        }
        return updated
    }

    /**
     * Sets the episode's background music and resets videoAudioVolumeMultiplier to 1; empty path
     * and name clear the music. A replaced file is deleted if nothing else names it.
     */
    @Synchronized
    fun setEpisodeBgm(projectId: String, episodeId: String, path: String, name: String, enabled: Boolean): VideoWorkspace {
        val oldPath = load()
            .projects.firstOrNull { it.id == projectId }
            ?.episodes?.firstOrNull { it.id == episodeId }
            ?.bgmPath.orEmpty()
        val workspace = updateEpisode(projectId, episodeId) {
            it.copy(
                bgmName = name,
                bgmPath = path,
                bgmEnabled = enabled,
                videoAudioVolumeMultiplier = 1f
            )
        }
        if (oldPath.isNotBlank() && oldPath != path) {
            deleteManagedVideoIfUnreferenced(oldPath, workspace)
        }
        return workspace
    }

    /**
     * Sets one shot's sound effect; a replaced file is deleted if nothing else still names it.
     */
    @Synchronized
    fun setShotSoundEffect(projectId: String, episodeId: String, shotId: String, path: String, name: String): VideoWorkspace {
        val oldPath = load()
            .projects.firstOrNull { it.id == projectId }
            ?.episodes?.firstOrNull { it.id == episodeId }
            ?.shots?.firstOrNull { it.id == shotId }
            ?.soundEffectPath.orEmpty()
        val workspace = updateShot(projectId, episodeId, shotId) {
            it.copy(soundEffectName = name, soundEffectPath = path)
        }
        if (oldPath.isNotBlank() && oldPath != path) {
            deleteManagedVideoIfUnreferenced(oldPath, workspace)
        }
        return workspace
    }

    /**
     * Sets the episode subtitle path; the replaced file is deleted only when it differs and is
     * unreferenced.
     */
    @Synchronized
    fun setEpisodeSubtitlePath(projectId: String, episodeId: String, path: String): VideoWorkspace {
        val oldPath = load()
            .projects.firstOrNull { it.id == projectId }
            ?.episodes?.firstOrNull { it.id == episodeId }
            ?.subtitlePath.orEmpty()
        val workspace = updateEpisode(projectId, episodeId) { it.copy(subtitlePath = path) }
        if (oldPath.isNotBlank() && oldPath != path) {
            deleteManagedVideoIfUnreferenced(oldPath, workspace)
        }
        return workspace
    }

    /**
     * A blank message returns the loaded workspace without writing. When the batch has no log yet,
     * a header line built from its mode, status and planned shot count comes first; each message
     * follows after a newline.
     */
    @Synchronized
    fun appendBatchLog(batchId: String, message: String): VideoWorkspace {
        if (message.isBlank()) return load()
        return updateBatch(batchId) { batch ->
            val base = if (batch.logs.isBlank()) {
                "排序2：创建[${batch.mode}]任务\n状态：${batch.status} | 计划段数：${batch.shotIds.size}"
            } else {
                batch.logs
            }
            batch.copy(logs = "$base\n$message")
        }
    }

    /**
     * Only running becomes paused; any other status is kept, though updateBatch still stamps and
     * saves the batch.
     */
    @Synchronized
    fun pauseBatch(batchId: String): VideoWorkspace {
        return updateBatch(batchId) { batch ->
            if (batch.status == "running") batch.copy(status = "paused") else batch
        }
    }

    /**
     * Only paused becomes running; other statuses pass through unchanged.
     */
    @Synchronized
    fun resumeBatch(batchId: String): VideoWorkspace {
        return updateBatch(batchId) { batch ->
            if (batch.status == "paused") batch.copy(status = "running") else batch
        }
    }

    /**
     * Marks the batch cancelled and finished now, and resets its unfinished shots so they can be
     * queued again. An unknown batch returns the loaded workspace without writing.
     */
    @Synchronized
    fun cancelBatch(batchId: String): VideoWorkspace {
        val workspace = load()
        val batch = workspace.batches.firstOrNull { it.id == batchId } ?: return workspace
        val now = System.currentTimeMillis()
        val projects = workspace.projects.map { project ->
            if (project.id != batch.projectId) return@map project
            project.copy(
                episodes = project.episodes.map { episode ->
                    if (episode.id != batch.episodeId) return@map episode
                    episode.copy(
                        shots = episode.shots.map { shot ->
                            if (shot.id in batch.shotIds && shot.status != "completed") {
                                // A shot without a task id goes back to draft with no error; one
                                // with a task id becomes failed with a notice that local tracking
                                // stopped, keeping the id for a later query.
                                shot.copy(
                                    status = if (shot.taskId.isBlank()) "draft" else "failed",
                                    errorMessage = if (shot.taskId.isBlank()) {
                                        ""
                                    } else {
                                        "已取消本地跟踪，可重新加入队列继续查询"
                                    },
                                    updatedAt = now
                                )
                            } else {
                                shot
                            }
                        },
                        updatedAt = now
                    )
                },
                updatedAt = now
            )
        }
        // Only the named batch changes; finishedAt and updatedAt share one timestamp, which also
        // lets it win the batch merge.
        val batches = workspace.batches.map {
            if (it.id == batchId) it.copy(status = "cancelled", lastMessage = "任务已取消", finishedAt = now, updatedAt = now) else it
        }
        val next = workspace.copy(projects = projects, batches = batches)
        save(next)
        return next
    }

    /**
     * Runs transform on one episode and stamps both the episode and its project; the result goes
     * straight to the file rather than through save().
     */
    @Synchronized
    fun updateEpisode(projectId: String, episodeId: String, transform: (DramaEpisode) -> DramaEpisode): VideoWorkspace {
        val workspace = load()
        val projects = workspace.projects.map { project ->
            if (project.id != projectId) return@map project
            project.copy(
                episodes = project.episodes.map { episode ->
                    if (episode.id == episodeId) transform(episode).copy(updatedAt = System.currentTimeMillis()) else episode
                },
                updatedAt = System.currentTimeMillis()
            )
        }
        val next = workspace.copy(projects = projects)
        // Written as it stands, as deleteEpisode does: save() merges by id and would keep shots the transform removed.
        synchronized(PROCESS_WORKSPACE_LOCK) { withWorkspaceFileLock { writeWorkspaceLocked(next) } }
        return next
    }

    /**
     * The batch is stamped after transform, so it wins the newer-wins batch merge in save().
     */
    @Synchronized
    fun updateBatch(batchId: String, transform: (VideoGenerationBatch) -> VideoGenerationBatch): VideoWorkspace {
        val workspace = load()
        val batches = workspace.batches.map { batch ->
            if (batch.id == batchId) transform(batch).copy(updatedAt = System.currentTimeMillis()) else batch
        }
        val next = workspace.copy(batches = batches)
        save(next)
        return next
    }

    @Synchronized
    fun deleteBatch(batchId: String): VideoWorkspace {
        val workspace = load()
        val batch = workspace.batches.firstOrNull { it.id == batchId } ?: return workspace
        val next = workspace.copy(batches = workspace.batches.filterNot { it.id == batchId })
        // Written as it is: save() merges by id and would keep the removed batch.
        synchronized(PROCESS_WORKSPACE_LOCK) {
            workspaceLockFile.parentFile?.mkdirs()
            RandomAccessFile(workspaceLockFile, "rw").use { lockFile -> lockFile.channel.lock().use { writeWorkspaceLocked(next) } }
        }
        // The merged video is deleted after the write if nothing else names it.
        deleteManagedVideoIfUnreferenced(batch.mergedVideoPath, next)
        return next
    }

    /**
     * Removes one part output of an episode and deletes its file if nothing else names it.
     */
    @Synchronized
    fun deletePartOutput(projectId: String, episodeId: String, partId: String): VideoWorkspace {
        val workspace = load()
        var deletedPath = ""
        val projects = workspace.projects.map { project ->
            if (project.id != projectId) return@map project
            project.copy(
                episodes = project.episodes.map { episode ->
                    if (episode.id != episodeId) return@map episode
                    deletedPath = episode.partOutputs.firstOrNull { it.id == partId }?.localPath.orEmpty()
                    episode.copy(
                        partOutputs = episode.partOutputs.filterNot { it.id == partId },
                        updatedAt = System.currentTimeMillis()
                    )
                },
                updatedAt = System.currentTimeMillis()
            )
        }
        // deletedPath stays blank for an unknown project, episode or part, and also for a part
        // stored with a blank path; either way nothing is written.
        if (deletedPath.isBlank()) return workspace
        val next = workspace.copy(projects = projects)
        synchronized(PROCESS_WORKSPACE_LOCK) { withWorkspaceFileLock { writeWorkspaceLocked(next) } }
        deleteManagedVideoIfUnreferenced(deletedPath, next)
        return next
    }

    /**
     * Points the episode's final output and subtitle path at the chosen version; an unknown id
     * leaves the episode as is, though it is still stamped and written.
     */
    @Synchronized
    fun adoptOutputVersion(projectId: String, episodeId: String, versionId: String): VideoWorkspace {
        return updateEpisode(projectId, episodeId) { episode ->
            val version = episode.outputVersions.firstOrNull { it.id == versionId } ?: return@updateEpisode episode
            episode.copy(
                adoptedOutputVersionId = version.id,
                finalOutputPath = version.localPath,
                subtitlePath = version.subtitlePath
            )
        }
    }

    /**
     * Removes one output version and re-points the episode's final output at a fallback, then
     * deletes the version's video and subtitle files if unreferenced.
     */
    @Synchronized
    fun deleteOutputVersion(projectId: String, episodeId: String, versionId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val episode = project.episodes.firstOrNull { it.id == episodeId } ?: return workspace
        val removed = episode.outputVersions.firstOrNull { it.id == versionId } ?: return workspace
        val remaining = episode.outputVersions.filterNot { it.id == versionId }
        // Example: versions [v1, v2, v3] with v3 adopted: deleting v3 adopts v2, deleting v1 keeps
        // v3. Subtitle path and URL follow the fallback, are cleared when no version remains, and
        // otherwise stay as they were.
        val fallback = if (episode.adoptedOutputVersionId == versionId) {
            remaining.lastOrNull()
        } else {
            remaining.firstOrNull { it.id == episode.adoptedOutputVersionId }
        }
        return updateEpisode(projectId, episodeId) {
            it.copy(
                outputVersions = remaining,
                adoptedOutputVersionId = fallback?.id.orEmpty(),
                finalOutputPath = fallback?.localPath.orEmpty(),
                finalMp4PublicUrl = fallback?.remoteUrl.orEmpty(),
                subtitlePublicUrl = fallback?.subtitleUrl ?: if (remaining.isEmpty()) "" else it.subtitlePublicUrl,
                subtitlePath = fallback?.subtitlePath ?: if (remaining.isEmpty()) "" else it.subtitlePath
            )
        }.also {
            // Runs on the written workspace, so a file another version or the episode still names
            // is kept.
            deleteManagedVideoIfUnreferenced(removed.localPath, it)
            deleteManagedVideoIfUnreferenced(removed.subtitlePath, it)
        }
    }

    // Deletes the file only when nothing in the workspace still points at it and it lies inside
    // the app's files or cache directory.
    private fun deleteManagedVideoIfUnreferenced(path: String, workspace: VideoWorkspace) {
        if (path.isBlank()) return
        // This is the full list of places a path counts as used: batch merged videos, reference
        // assets, final output, version videos and subtitles, episode subtitle and BGM, shot
        // images, results, candidates, merged and per-line audio, sound effects and part outputs.
        // A path field missing from this list counts as unused, so its file can be deleted while
        // still in use.
        val referenced = workspace.batches.any { it.mergedVideoPath == path } ||
            workspace.projects.any { project ->
                project.referenceAssets.any { it.localPath == path } ||
                    project.episodes.any { episode ->
                        episode.finalOutputPath == path ||
                            episode.outputVersions.any { it.localPath == path || it.subtitlePath == path } ||
                            episode.subtitlePath == path ||
                            episode.bgmPath == path ||
                            episode.shots.any { shot ->
                                shot.storyboardImagePath == path ||
                                    shot.resultVideoPath == path ||
                                    shot.videoCandidates.any { candidate -> candidate.videoPath == path } ||
                                    shot.audioPath == path ||
                                    shot.speechLines.any { speech -> speech.audioPath == path } ||
                                    shot.soundEffectPath == path
                            } ||
                            episode.partOutputs.any { output -> output.localPath == path }
                    }
            }
        if (referenced) return
        runCatching {
            val target = File(path).canonicalFile
            val managedRoots = listOf(appContext.filesDir.canonicalFile, appContext.cacheDir.canonicalFile)
            // Containment is tested on canonical paths with a trailing separator, so
            // /data/files2/x is not inside /data/files, and a path that climbs out through .. is
            // resolved before the test.
            if (managedRoots.any { root -> target.path == root.path || target.path.startsWith(root.path + File.separator) }) {
                // Directories are never deleted, and any failure is swallowed so the write that
                // came before stands.
                if (target.isFile) target.delete()
            }
        }
    }

    internal fun removePromptToken(prompt: String, token: String): String {
        val boundary = "(?=\\s|$|[，。,.！？!?；;：:])"
        return prompt.replace(Regex(Regex.escape(token) + boundary), "")
            .replace(Regex("[ \\t]{2,}"), " ")
            .trim()
    }

    /**
     * Renumbers from 0 in list order and stamps every shot with now, so after any reorder all
     * shots of the episode are newer than the disk copies and win the shot merge in save().
     */
    private fun normalizeShotOrder(shots: List<StoryboardShot>, now: Long): List<StoryboardShot> {
        return shots.mapIndexed { index, shot -> shot.copy(order = index, updatedAt = now) }
    }

    /**
     * Keeps clips whose shot still exists, one per shot in timeline order, then appends a new clip
     * for every shot without one, in shot order. Example: timeline [s2, s1 with fade, s9] and
     * shots [s1, s2, s3] give [s2, s1 with fade_black, new s3]; s9 is dropped.
     */
    private fun normalizeOutputTimeline(episode: DramaEpisode): List<EpisodeTimelineClip> {
        val shotIds = episode.shots.orEmpty().map { it.id }.filter { it.isNotBlank() }
        val existing = episode.outputTimeline.orEmpty()
            .filter { it.shotId in shotIds }
            .distinctBy { it.shotId }
            .map {
                it.copy(
                    id = it.id.orEmpty().ifBlank { UUID.randomUUID().toString() },
                    trimStartMs = it.trimStartMs.coerceAtLeast(0),
                    trimEndMs = it.trimEndMs.coerceAtLeast(0),
                    transition = when (it.transition.orEmpty()) {
                        "fade" -> "fade_black"
                        in EpisodeTransition.options -> it.transition
                        else -> "cut"
                    },
                    transitionDurationMs = it.transitionDurationMs.coerceIn(0, 2000)
                )
            }
        // Trims are clamped at 0, an unknown transition becomes cut, fade becomes fade_black, and
        // transition length is clamped to 0..2000 ms.
        val existingIds = existing.map { it.shotId }.toSet()
        val appended = shotIds.filter { it !in existingIds }.map { EpisodeTimelineClip(id = UUID.randomUUID().toString(), shotId = it) }
        return existing + appended
    }
    /**
     * Gives each line a new id and creation time, sets subtitle start and end to -1 and clears its
     * audio, so a split, merged or duplicated shot never shares line ids or audio files with the
     * original.
     */
    private fun resetSpeechLinesForNewShot(lines: List<ShotSpeechLine>): List<ShotSpeechLine> {
        return lines.map { line ->
            line.copy(id = UUID.randomUUID().toString(), subtitleStartMs = -1L, subtitleEndMs = -1L, audioPath = "", audioStatus = "idle", audioError = "", createdAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis())
        }
    }

    /**
     * Example: a with spaces and an empty string give "a"; "a" and "b" give a, a newline, then b.
     */
    private fun joinShotText(first: String, second: String): String {
        return listOf(first.trim(), second.trim())
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }

    /**
     * Copies a content URI into the account's video_assets directory under a new UUID name and
     * returns a reference asset for it, without writing it into the workspace. When a stored asset
     * has the same path or the same SHA-256 content, the copy is deleted and that asset returned
     * instead. Any exception gives null.
     */
    fun importReferenceAsset(uri: Uri, name: String, role: String): VideoReferenceAsset? {
        return try {
            val uriToken = uri.lastPathSegment.orEmpty()
            val extension = uriToken.substringAfterLast('.', "").lowercase()
            val resolvedMime = appContext.contentResolver.getType(uri)
                .orEmpty()
                .ifBlank {
                    // The extension of the URI's last path segment is consulted only when the
                    // resolver reports no MIME type; an unknown extension falls back to
                    // image/jpeg.
                    when (extension) {
                        "png" -> "image/png"
                        "webp" -> "image/webp"
                        "gif" -> "image/gif"
                        "mp4" -> "video/mp4"
                        "webm" -> "video/webm"
                        "mov" -> "video/quicktime"
                        "mkv" -> "video/x-matroska"
                        "avi" -> "video/x-msvideo"
                        "mp3" -> "audio/mpeg"
                        "wav" -> "audio/wav"
                        "m4a" -> "audio/mp4"
                        "aac" -> "audio/aac"
                        "flac" -> "audio/flac"
                        else -> "image/jpeg"
                    }
                }
            // Order matters: every video type not matched above maps to mp4, so video/mpeg and
            // video/x-msvideo give mp4 and never reach the mpeg test; audio/x-wav gives wav,
            // unlisted audio types give m4a, and anything else jpg.
            val ext = when {
                resolvedMime.equals("image/png", true) -> "png"
                resolvedMime.equals("image/webp", true) -> "webp"
                resolvedMime.equals("image/gif", true) -> "gif"
                resolvedMime.contains("quicktime", true) -> "mov"
                resolvedMime.contains("webm", true) -> "webm"
                resolvedMime.contains("matroska", true) -> "mkv"
                resolvedMime.startsWith("video/", true) -> "mp4"
                resolvedMime.contains("mpeg", true) -> "mp3"
                resolvedMime.contains("wav", true) -> "wav"
                resolvedMime.contains("flac", true) -> "flac"
                resolvedMime.contains("aac", true) -> "aac"
                resolvedMime.equals("audio/mp4", true) || resolvedMime.startsWith("audio/", true) -> "m4a"
                else -> "jpg"
            }
            val directory = AccountStorage.directory(appContext, "video_assets")
            val id = UUID.randomUUID().toString()
            val outputFile = File(directory, "$id.$ext")
            val input = appContext.contentResolver.openInputStream(uri) ?: return null
            input.use { source ->
                FileOutputStream(outputFile).use { target -> source.copyTo(target) }
            }
            // The check runs on the fresh copy because only then can its content be hashed; its
            // new UUID path matches no stored asset, so a reuse means equal content.
            val existing = findExistingAssetByFile(outputFile)
            if (existing != null) {
                outputFile.delete()
                Log.d("HuiyuAssetTrace", "importReferenceAsset reused id=${existing.id} uri=$uri")
                return existing
            }
            // role is stored as passed; a blank name falls back to a fixed placeholder.
            val entry = VideoReferenceAsset(
                id,
                name.trim().ifBlank { "参考素材" },
                role,
                outputFile.absolutePath,
                resolvedMime,
            )
            Log.d("HuiyuAssetTrace", "importReferenceAsset new id=$id path=${outputFile.absolutePath} uri=$uri")
            entry
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Gives the same kind of result as importReferenceAsset for a local file, but the duplicate
     * check runs on the source before copying, so a reused asset costs no copy; a missing or empty
     * source gives null.
     */
    fun importReferenceAssetFile(path: String, name: String, role: String = "shot"): VideoReferenceAsset? {
        return try {
            val source = File(path)
            if (!source.isFile || source.length() <= 0L) return null
            val existing = findExistingAssetByFile(source)
            if (existing != null) {
                Log.d("HuiyuAssetTrace", "importReferenceAssetFile reused id=${existing.id} source=${source.absolutePath}")
                return existing
            }
            // Extensions outside the listed set become jpg; jpeg keeps its own extension and maps
            // to image/jpeg through the else branch.
            val extension = source.extension.lowercase().ifBlank { "jpg" }.let { ext ->
                when (ext) {
                    "jpg", "jpeg", "png", "webp", "gif", "mp4", "mov", "webm", "mkv", "avi", "mp3", "wav", "m4a", "aac", "flac" -> ext
                    else -> "jpg"
                }
            }
            val mimeType = when (extension) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                "gif" -> "image/gif"
                "mp4" -> "video/mp4"
                "webm" -> "video/webm"
                "mov" -> "video/quicktime"
                "mkv" -> "video/x-matroska"
                "avi" -> "video/x-msvideo"
                "mp3" -> "audio/mpeg"
                "wav" -> "audio/wav"
                "m4a" -> "audio/mp4"
                "aac" -> "audio/aac"
                "flac" -> "audio/flac"
                else -> "image/jpeg"
            }
            val directory = AccountStorage.directory(appContext, "video_assets")
            val id = UUID.randomUUID().toString()
            val target = File(directory, "$id.$extension")
            source.copyTo(target, overwrite = true)
            val entry = VideoReferenceAsset(
                id,
                name.trim().ifBlank { "参考素材" },
                role,
                target.absolutePath,
                mimeType,
            )
            Log.d("HuiyuAssetTrace", "importReferenceAssetFile new id=$id source=${source.absolutePath} path=${target.absolutePath}")
            entry
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Copies an image URI into video_projects/storyboards as the shot id, an underscore, the
     * current millis and an extension; characters other than letters, digits, _ and - become _, so
     * a/b c gives a_b_c. Only PNG and WebP keep their extension, anything else is saved as jpg.
     * Returns the path, or null for an empty copy or any exception; no shot is updated here.
     */
    fun importStoryboardImage(uri: Uri, shotId: String): String? {
        return try {
            val mimeType = appContext.contentResolver.getType(uri).orEmpty()
            val extension = when {
                mimeType == "image/png" -> "png"
                mimeType == "image/webp" -> "webp"
                else -> "jpg"
            }
            val directory = AccountStorage.directory(appContext, "video_projects/storyboards")
            val safeShotId = shotId.replace(Regex("[^A-Za-z0-9_-]"), "_")
            val outputFile = File(directory, "${safeShotId}_${System.currentTimeMillis()}.$extension")
            val input = appContext.contentResolver.openInputStream(uri) ?: return null
            input.use { source ->
                FileOutputStream(outputFile).use { target -> source.copyTo(target) }
            }
            outputFile.takeIf { it.length() > 0L }?.absolutePath
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Copies an audio URI into video_projects/audio_assets and returns its path with the display
     * name, a placeholder when the provider gives none. Any exception gives null.
     */
    fun importProjectAudio(uri: Uri, filePrefix: String): Pair<String, String>? {
        return try {
            val mimeType = appContext.contentResolver.getType(uri).orEmpty()
            val displayName = appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
                }
                .orEmpty()
                .ifBlank { "音频素材" }
            // The extension comes from the display name, else from the MIME type, and is cut to
            // letters and digits. Example: song.M4A gives M4A; a name without a dot and type
            // audio/aac gives audio.
            val extension = displayName.substringAfterLast('.', "").ifBlank {
                when {
                    mimeType.contains("wav", true) -> "wav"
                    mimeType.contains("mpeg", true) -> "mp3"
                    mimeType.contains("mp4", true) || mimeType.contains("m4a", true) -> "m4a"
                    else -> "audio"
                }
            }.replace(Regex("[^A-Za-z0-9]"), "").ifBlank { "audio" }
            val directory = AccountStorage.directory(appContext, "video_projects/audio_assets")
            val safeFileName = filePrefix.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "audio" }
            val outputFile = File(directory, "${safeFileName}_${System.currentTimeMillis()}.$extension")
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(outputFile).use { output -> input.copyTo(output) }
            } ?: return null
            // An empty copy counts as failure, like a provider that returns no input stream.
            if (outputFile.length() <= 0L) return null
            outputFile.absolutePath to displayName
        } catch (_: Exception) {
            null
        }
    }

    // The names the screens call the episode and project updates by.
    fun updateDramaEpisode(projectId: String, episodeId: String, transform: (DramaEpisode) -> DramaEpisode): VideoWorkspace =
        updateEpisode(projectId, episodeId, transform)

    /**
     * Same as upsertProject, so the project is stamped and saved through the merge.
     */
    fun updateProject(project: VideoProject): VideoWorkspace = upsertProject(project)

    // Appends an episode and hands the reloaded workspace to onCreated; an unknown project adds nothing.
    fun createEpisode(projectId: String, onCreated: (VideoWorkspace) -> Unit) {
        if (addEpisode(projectId) != null) onCreated(load())
    }

    // Clears the background music of every episode of the project, deleting files nothing else uses.
    fun clearProjectBgm(projectId: String): VideoWorkspace {
        var workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        // Each episode is cleared through setEpisodeBgm, one load and write per episode; workspace
        // holds the result of the last write, or the first load when the project has no episodes.
        project.episodes.forEach { episode -> workspace = setEpisodeBgm(projectId, episode.id, "", "", false) }
        return workspace
    }

    /**
     * Stores clips as given; the normalization on write then drops clips of removed shots and
     * appends clips for shots without one before the callback receives the workspace.
     */
    fun persistTimeline(project: VideoProject, episode: DramaEpisode, onWorkspaceChanged: (VideoWorkspace) -> Unit, clips: List<EpisodeTimelineClip>) {
        onWorkspaceChanged(updateEpisode(project.id, episode.id) { it.copy(outputTimeline = clips) })
    }

    // Adds the id when absent, removes it when present.
    private fun List<String>.toggle(id: String): List<String> = if (id in this) this - id else this + id

    // What the merged shot audio was made from: the enabled lines' speaker, voice and text.
    private val StoryboardShot.currentAudioSignature: String
        get() = speechLines.filter { it.enabled }.joinToString("|") { "${it.speaker}:${it.voiceProfileId}:${it.text}" }

    /**
     * assets is the deduplicated list in first-seen order; idMap sends each folded id to its
     * canonical id and has no entry for ids kept as they are.
     */
    private data class ReferenceAssetMerge(
        val assets: List<VideoReferenceAsset>,
        val idMap: Map<String, String>,
    )

    private companion object {
        @Deprecated("Legacy constant.")
        const val ASSET_TRACE_TAG = "HuiyuAssetTrace"
        @Deprecated("Legacy constant.")
        const val RECOVERED_VIDEO_PREFIX = "recovered_video_"
        /**
         * Same values as the 30 second age and 64 KB size limits written inline in
         * recoverLocalVideoResultsSafe.
         */
        @Deprecated("Legacy constant.")
        const val RECOVERY_MIN_FILE_AGE_MS = 30000L
        @Deprecated("Legacy constant.")
        const val RECOVERY_MIN_FILE_BYTES = 65536L
        @Deprecated("Legacy constant.")
        const val WORKSPACE_LOCK_FILE = "video_workspace.lock"

        // Serializes workspace file access within this process.
        val PROCESS_WORKSPACE_LOCK = Any()
    }
}
