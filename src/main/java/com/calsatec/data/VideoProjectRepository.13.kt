package com.calsatec.data

import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.VideoWorkspace
import java.util.UUID

// This file shows part of the class VideoProjectRepository. This part renames reference assets,
// adopts or discards shot video candidates, and sets shot speech lines and generated audio.
// Members used here that are declared elsewhere in the class:
//   fun load(): VideoWorkspace
//   fun save(workspace: VideoWorkspace)
//   fun updateShot(projectId: String, episodeId: String, shotId: String, transform: (StoryboardShot) -> StoryboardShot): VideoWorkspace
//   private fun deleteManagedVideoIfUnreferenced(path: String?, workspace: VideoWorkspace)
class VideoProjectRepository {

    /**
     * Runs the load, modify and save sequence under this instance's lock, so two calls cannot each
     * save over the other's changes.
     */
    @Synchronized
    fun renameReferenceAsset(projectId: String, assetId: String, newName: String): VideoWorkspace {
        val workspace = load()
        // An unknown project or asset returns the loaded workspace without saving.
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val asset = project.referenceAssets.firstOrNull { it.id == assetId } ?: return workspace
        // A blank new name keeps the current name, and the next line then returns without saving.
        val cleanName = newName.trim().ifBlank { asset.name }
        if (cleanName == asset.name) return workspace
        // Prompts mention assets as "@name". The old name is regex-escaped so characters in it
        // match literally, and the match ignores case. For example, renaming "Hero" to "Lead"
        // turns "@hero runs" into "@Lead runs".
        val oldReference = "@${asset.name}"
        val newReference = "@$cleanName"
        val renamedAssets = project.referenceAssets.map {
            if (it.id == assetId) it.copy(name = cleanName) else it
        }
        val renamedEpisodes = project.episodes.map { episode ->
            val shots = episode.shots.map { shot ->
                val referenced = assetId in shot.referenceAssetIds ||
                    shot.visualPrompt.contains(oldReference, true)
                // Shots that neither list the asset id nor mention the old reference keep their
                // updatedAt. Shots linked only by id still get a new timestamp.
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
            videoPath = candidate.videoPath,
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

    @Synchronized
    fun discardShotCandidate(
        projectId: String,
        episodeId: String,
        shotId: String,
        candidateId: String
    ): VideoWorkspace {
        // The shot is read before updating so the removed candidate's videoPath is still known for
        // cleanup.
        val current = load()
        val shot = current.projects.firstOrNull { it.id == projectId }
            ?.episodes
            ?.firstOrNull { it.id == episodeId }
            ?.shots
            ?.firstOrNull { it.id == shotId }
            ?: return current
        val removed = shot.videoCandidates.firstOrNull { it.id == candidateId } ?: return current
        val remaining = shot.videoCandidates.filterNot { it.id == candidateId }
        // Discarding a candidate that is not adopted re-applies the adopted one. Discarding the
        // adopted one promotes the first remaining candidate. With none left, every video field is
        // reset to empty or zero.
        val replacement = when {
            shot.adoptedCandidateId != candidateId ->
                remaining.firstOrNull { it.id == shot.adoptedCandidateId }
            else -> remaining.firstOrNull()
        }
        val updated = updateShot(projectId, episodeId, shotId) { current ->
            current.copy(
                videoCandidates = remaining,
                adoptedCandidateId = replacement?.id.orEmpty(),
                videoPath = replacement?.videoPath.orEmpty(),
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
        // Deletion runs after the save, so the reference check sees the workspace without the
        // discarded candidate.
        deleteManagedVideoIfUnreferenced(removed.videoPath, updated)
        return updated
    }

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
        // Blank ids get a random UUID. Values are clamped: speed 3 becomes 2, pitch -4 becomes -1,
        // and a 15000 ms pause becomes 10000. Lines are trimmed first, then dropped if their text
        // is blank.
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
        // Invalidation clears the merged audio and its signature but leaves audioStatus untouched.
        val updated = updateShot(projectId, episodeId, shotId) { shot ->
            shot.copy(
                speechLines = normalized,
                audioPath = if (invalidateMergedAudio) "" else shot.audioPath,
                audioSource = if (invalidateMergedAudio) "" else shot.audioSource,
                audioError = if (invalidateMergedAudio) "" else shot.audioError,
                audioGeneratedAt = if (invalidateMergedAudio) 0L else shot.audioGeneratedAt,
                generatedAudioSignature = if (invalidateMergedAudio) "" else shot.generatedAudioSignature
            )
        }
        // Per-line audio files that no kept line still uses are deleted, checked against the saved
        // workspace.
        val retained = normalized.mapNotNull { it.audioPath.takeIf(String::isNotBlank) }.toSet()
        before.speechLines
            .mapNotNull { it.audioPath.takeIf(String::isNotBlank) }
            .filter { it !in retained }
            .forEach { deleteManagedVideoIfUnreferenced(it, updated) }
        if (invalidateMergedAudio) deleteManagedVideoIfUnreferenced(before.audioPath, updated)
        return updated
    }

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
        // Lines are stored as given, without the normalization done in setShotSpeechLines.
        val updated = updateShot(projectId, episodeId, shotId) { shot ->
            shot.copy(
                speechLines = lines,
                audioPath = mergedPath,
                audioSource = if (modelName.isBlank()) "dashscope" else "dashscope:$modelName",
                audioStatus = status,
                audioError = error,
                audioGeneratedAt = System.currentTimeMillis(),
                generatedAudioSignature = shot.currentAudioSignature
            )
        }
        val retained = lines.mapNotNull { it.audioPath.takeIf(String::isNotBlank) }.toSet()
        before.speechLines
            .mapNotNull { it.audioPath.takeIf(String::isNotBlank) }
            .filter { it !in retained }
            .forEach { deleteManagedVideoIfUnreferenced(it, updated) }
        // When the new merged file has the same path, the old file is not deleted.
        if (before.audioPath.isNotBlank() && before.audioPath != mergedPath) {
            deleteManagedVideoIfUnreferenced(before.audioPath, updated)
        }
        return updated
    }

}
