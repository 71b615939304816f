package com.calsatec.data

import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoWorkspace
import java.util.UUID

// Storyboard shot editing: splitting one shot into two and merging two adjacent shots into one.
// Each operation saves the workspace and then removes managed media files that are no longer referenced.
class VideoProjectRepository {

    /**
     * Load, edit and save run under this instance's lock, so concurrent edits on the same
     * repository cannot overwrite each other's saved workspace.
     */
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
                    val firstLines = resetSpeechLinesForNewShot(oldShot.speechLines.take(firstLineCount))
                    val secondLines = resetSpeechLinesForNewShot(oldShot.speechLines.drop(firstLineCount))
                    // Integer halving with a 2-second floor on both halves: 7 gives 3 and 4, but 3
                    // gives 2 and 2, so the split can total more than the original.
                    val firstDuration = (oldShot.durationSeconds / 2).coerceAtLeast(2)
                    val secondDuration = (oldShot.durationSeconds - firstDuration).coerceAtLeast(2)
                    // The first half keeps the original id, so existing references to the shot now
                    // point at the first half.
                    val firstShot = oldShot.copy(
                        title = "${oldShot.title.ifBlank { "镜头 ${index + 1}" }} A",
                        speechLines = firstLines,
                        dialogueText = ShotSpeechPlanner.dialogueText(firstLines),
                        narrationText = ShotSpeechPlanner.narrationText(firstLines),
                        durationSeconds = firstDuration,
                        audioStatus = "idle",
                        audioError = "",
                        audioPath = "",
                        audioUpdatedAt = 0L,
                        soundEffectPath = "",
                        soundEffectStatus = "",
                        videoStatus = "pending",
                        storyboardStatus = "draft",
                        videoError = "",
                        resultVideoPath = "",
                        videoUrl = "",
                        videoS3Key = "",
                        videoCandidates = emptyList(),
                        remoteAudioUrl = "",
                        videoApproved = false,
                        remoteAudioStatus = "",
                        updatedAt = now,
                    )
                    // Only the second half gets a fresh id. Its entry state falls back to the
                    // original exit state when the original has none.
                    val secondShot = oldShot.copy(
                        id = UUID.randomUUID().toString(),
                        title = "${oldShot.title.ifBlank { "镜头 ${index + 1}" }} B",
                        speechLines = secondLines,
                        dialogueText = ShotSpeechPlanner.dialogueText(secondLines),
                        narrationText = ShotSpeechPlanner.narrationText(secondLines),
                        entryState = oldShot.entryState.ifBlank { oldShot.exitState },
                        durationSeconds = secondDuration,
                        audioStatus = "idle",
                        audioError = "",
                        audioPath = "",
                        audioUpdatedAt = 0L,
                        soundEffectPath = "",
                        soundEffectStatus = "",
                        videoTaskId = "",
                        videoStatus = "pending",
                        storyboardStatus = "draft",
                        videoError = "",
                        resultVideoPath = "",
                        videoUrl = "",
                        videoS3Key = "",
                        videoCandidates = emptyList(),
                        remoteAudioUrl = "",
                        videoApproved = false,
                        remoteAudioS3Key = "",
                        remoteAudioStatus = "",
                        remoteAudioReady = false,
                        updatedAt = now,
                    )
                    // The first half replaces the original in place, and the second half is
                    // inserted right after it, before the order is renumbered.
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
        // A null here means the project, episode or shot was not found. The workspace is returned
        // unchanged and is not saved.
        val shotToSplit = originalShot ?: return workspace
        val splitWorkspace = workspace.copy(projects = updatedProjects)
        // Saving happens before any file cleanup, so a failing save throws before media is
        // removed. Each path is then checked against the saved workspace, where both new shots
        // have cleared media fields.
        save(splitWorkspace)
        (
            listOf(shotToSplit.resultVideoPath, shotToSplit.audioPath, shotToSplit.soundEffectPath) +
                shotToSplit.videoCandidates.map { it.videoPath } +
                shotToSplit.speechLines.map { it.audioPath }
            ).forEach { path -> deleteManagedVideoIfUnreferenced(path, splitWorkspace) }
        return splitWorkspace
    }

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
                    // Rejects both a missing shot (-1) and the last shot, which has no following
                    // shot to merge with; an empty list gives an empty range, so it is rejected
                    // too.
                    if (index !in 0 until episode.shots.lastIndex) return@map episode
                    val firstShot = episode.shots[index]
                    val secondShot = episode.shots[index + 1]
                    firstOriginalShot = firstShot
                    secondOriginalShot = secondShot
                    // Speech lines keep their order, with the first shot's lines before the
                    // second's. They are reset because they now belong to a new combined shot.
                    val mergedSpeechLines = resetSpeechLinesForNewShot(firstShot.speechLines + secondShot.speechLines)
                    // If both titles are blank, the merged title is empty.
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
                        dialogueText = ShotSpeechPlanner.dialogueText(mergedSpeechLines),
                        narrationText = ShotSpeechPlanner.narrationText(mergedSpeechLines),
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
                        audioError = "",
                        audioPath = "",
                        audioUpdatedAt = 0L,
                        soundEffectPath = "",
                        soundEffectStatus = "",
                        videoStatus = "pending",
                        storyboardStatus = "draft",
                        videoError = "",
                        resultVideoPath = "",
                        videoUrl = "",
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
        // Both originals are set together or not at all. A missing match, or a shot with no
        // successor, returns without saving.
        val mergedShot = firstOriginalShot ?: return workspace
        val removedShot = secondOriginalShot ?: return workspace
        // Batches are remapped at the workspace level in the same way. firstShotId equals the kept
        // shot's id, because the merged shot copies the first shot.
        val mergedWorkspace = workspace.copy(
            projects = updatedProjects,
            batches = workspace.batches.map { batch ->
                batch.copy(shotIds = batch.shotIds.map { shotId -> if (shotId == removedShot.id) firstShotId else shotId }.distinct())
            },
        )
        // The removed shot's storyboard image is a cleanup candidate, but the merged shot keeps
        // the first shot's image, so it is not listed. The first shot's original media is listed
        // because the merged copy cleared those fields.
        save(mergedWorkspace)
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

}
