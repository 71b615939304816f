package com.calsatec.data

import com.calsatec.model.EpisodeOutputPreset
import com.calsatec.model.EpisodeOutputStatus
import com.calsatec.model.ProjectAssetCategory
import com.calsatec.model.ShotLipSyncMode
import com.calsatec.model.ShotReviewStatus
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.SpeechLineAudioStatus
import com.calsatec.model.StoryboardVideoPromptField
import com.calsatec.model.VideoAudioMode
import com.calsatec.model.VideoWorkspace
import java.util.UUID

class VideoProjectRepository {

    // Fills missing values of stored workspaces with defaults, migrates older schema versions
    // and returns the workspace at schema version 15.
    private fun normalizeWorkspace(workspace: VideoWorkspace): VideoWorkspace {
        // Each flag marks a schema version whose stored values are replaced, not merely defaulted.
        // The flags must be read before the version is raised.
        val needsProjectTypeMigration = workspace.schemaVersion < 3
        val needsShotDurationMigration = workspace.schemaVersion < 2
        val needsLegacyAudioMigration = workspace.schemaVersion < 7
        val needsOutputAudioMigration = workspace.schemaVersion < 9
        // Only batches named with the "快速视频" prefix count. Their projects are treated as quick
        // projects, but only during the schema-3 type migration.
        val quickBatchProjectIds = workspace.batches.orEmpty()
            .filter { it.name.orEmpty().startsWith("快速视频") }
            .map { it.projectId }
            .toSet()
        // Operator precedence matters here: && binds tighter than ||, so either of the first two
        // tests alone marks a legacy quick project. The "视频生成" title test needs exactly one
        // episode whose first shot is titled "快速视频". With zero shots that title is empty and the
        // test fails, so in practice it means exactly one shot.
        val normalizedProjects = workspace.projects.orEmpty().map { project ->
            val legacyQuickProject =
                project.id in quickBatchProjectIds ||
                    project.title.orEmpty().startsWith("快速视频") ||
                    project.title.orEmpty().startsWith("视频生成") &&
                    project.episodes.orEmpty().size == 1 &&
                    project.episodes.orEmpty().firstOrNull()?.shots.orEmpty().size <= 1 &&
                    project.episodes.orEmpty().firstOrNull()?.shots.orEmpty().firstOrNull()?.title.orEmpty() == "快速视频"
            // A stored valid projectType always wins. The legacy quick-project guess applies only
            // when the type is missing or unknown and the schema is below 3. Everything else
            // becomes "drama".
            val projectType = project.projectType.orEmpty().takeIf { it in setOf("drama", "quick_video") }
                ?: if (needsProjectTypeMigration && legacyQuickProject) "quick_video" else "drama"
            val projectDuration = project.targetEpisodeDurationSeconds.takeIf { it > 0 } ?: 60
            // Only negative budgets are reset. A zero budget is kept as is.
            val projectBudget = project.budgetLimit.takeIf { it >= 0.0 } ?: 0.0
            val projectRatio = project.defaultRatio.orEmpty().ifBlank { "9:16" }
            val projectResolution = project.defaultResolution.orEmpty().ifBlank { "720p" }
            val projectDurationMode = project.defaultDurationMode.orEmpty().takeIf { it in setOf("auto", "custom") } ?: "auto"
            // Durations under 2 seconds fall back to 5, e.g. 1 becomes 5 while 2 is kept. The
            // episode target above needs only to be positive, else 60.
            val projectDefaultDuration = project.defaultDurationSeconds.takeIf { it >= 2 } ?: 5
            val projectAudioMode = project.defaultAudioMode.orEmpty().takeIf { it in VideoAudioMode.options } ?: "自动"
            // Unknown fields are dropped and duplicates removed. An empty result falls back to the
            // default fields, so the project always carries at least the defaults.
            val projectPromptFields = project.defaultVideoPromptFields.orEmpty()
                .filter { it in StoryboardVideoPromptField.all }
                .distinct()
                .ifEmpty { StoryboardVideoPromptField.defaultFields }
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
                    // "person" is rejected even though it may appear in ProjectAssetCategory.all,
                    // so such assets and any unknown category become "other". Priority is clamped
                    // to 0..100.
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
                    // For schemas below 9, subtitlesEnabled, bgmVolume and dialogueVolume are
                    // overwritten with true, 0.20 and 1.00 whatever was stored. An "exporting"
                    // status read back becomes "idle", and its message is replaced by the
                    // interruption notice. That check uses the raw stored status, so a workspace
                    // never loads mid-export. Output versions get ids before those without a
                    // localPath are dropped. Log lines keep only the last 100, and a subtitle font
                    // size outside 18..96 resets to 42.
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
                        timelineClips = normalizeOutputTimeline(episode),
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
                                // The id is derived from the shot id rather than random, so
                                // normalizing the same legacy shot again yields the same candidate
                                // id. An adoptedCandidateId pointing at it then stays valid.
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
                                    // A shot without any result video gets no candidates, which
                                    // leaves its adopted id empty.
                                    emptyList()
                                }
                            }
                            // A stored adopted id is kept only if it names a surviving candidate.
                            // Otherwise the first candidate is adopted, and with no candidates the
                            // id is empty.
                            val adoptedCandidateId = shot.adoptedCandidateId
                                .takeIf { candidates.any { candidate -> candidate.id == it } }
                                .orEmpty()
                                .ifBlank { candidates.firstOrNull()?.id.orEmpty() }
                            // Lines with blank text are dropped after normalization. If none
                            // remain, lines are rebuilt by ShotSpeechPlanner.fromShot from the
                            // shot, the project's stored characters and the narrator voice, so a
                            // shot with usable lines never ends up with none. Speed outside 0.5..2
                            // is reset to 1 rather than clamped, e.g. 3.0 becomes 1, while pitch
                            // and pauses are clamped, e.g. a 12,000 ms pause becomes 10,000.
                            val normalizedSpeechLines = shot.speechLines.orEmpty().map { line ->
                                val normalizedType = line.type.orEmpty().ifBlank { "dialogue" }
                                val normalizedEmotion = line.emotion.orEmpty().ifBlank { "自然" }
                                // A blank subtitle falls back to the spoken text.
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
                                ShotSpeechPlanner.fromShot(
                                    shot = shot,
                                    characters = project.characters.orEmpty(),
                                    narratorVoiceProfileId = project.narratorVoiceProfileId.orEmpty()
                                )
                            }
                            // A non-positive sourceShotNumber falls back to order + 1, e.g. order
                            // 0 gives 1. Below schema 2, durationMode and parameterMode are forced
                            // to "custom". Later, invalid values also fall back to "custom",
                            // unlike the project default of "auto". useGeneratedAudio is forced
                            // true below schema 7, and soundEffectVolume becomes 0.65 below schema
                            // 9.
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
                                            // Reference names are rebuilt only for ordinary
                                            // references. The first and last frame assets are
                                            // excluded even when listed in referenceAssetIds.
                                            it == shot.firstFrameReferenceAssetId ||
                                                it == shot.lastFrameReferenceAssetId
                                        }
                                        .distinct()
                                ),
                                manualReferenceAssetIds = shot.manualReferenceAssetIds.orEmpty()
                                    .filter { it in shot.referenceAssetIds.orEmpty() }
                                    .distinct()
                                    .ifEmpty {
                                        // From schema 15 on, an empty manual list is stored as
                                        // meant and stays empty. Only older workspaces derive one,
                                        // and only when no stored manual id is still in
                                        // referenceAssetIds. Stale manual ids are filtered out
                                        // before this emptiness check, so a list holding only
                                        // stale ids also triggers the derivation.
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
                                        // Frame ids are included in the structured set even when
                                        // blank, so an empty string is excluded along with them.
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
        // Batch shot ids are deduplicated, and their logs keep only the last 100 lines, matching
        // the episode output log limit.
        val normalizedBatches = workspace.batches.orEmpty().map { batch ->
            batch.copy(
                shotIds = batch.shotIds.orEmpty().distinct(),
                lastMessage = batch.lastMessage.orEmpty(),
                logLines = batch.logLines.orEmpty().takeLast(100)
            )
        }
        // The migration flags above were all read from the stored schemaVersion before it is
        // overwritten here. A second pass over the result therefore runs no migration and keeps
        // values such as volumes untouched. Raising this number needs matching flags and the
        // schema check on manual references kept in step.
        return workspace.copy(
            schemaVersion = 15,
            projects = normalizedProjects,
            batches = normalizedBatches
        )
    }

}
