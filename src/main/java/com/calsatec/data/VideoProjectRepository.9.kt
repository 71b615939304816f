package com.calsatec.data

import com.calsatec.model.DramaEpisode
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoPartOutput
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import java.util.UUID

class VideoProjectRepository {

    /**
     * Load, change and save run as one step per instance, so concurrent edits through the same
     * repository can't overwrite each other.
     */
    @Synchronized
    fun updateShot(
        projectId: String,
        episodeId: String,
        shotId: String,
        transform: (StoryboardShot) -> StoryboardShot
    ): VideoWorkspace {
        // Saved even when no shot matches, so the matched project and episode get a new updatedAt
        // regardless.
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

                        // A null or unknown afterShotId appends at the end. For shots [a, b, c]
                        // with afterShotId b, indexOf is 1 and the new shot goes in at 2.
                        val insertAt = afterShotId
                            ?.let { shotId ->
                                episode.shots.indexOfFirst { shot -> shot.id == shotId }
                                    .takeIf { index -> index >= 0 }
                                    ?.plus(1)
                            }
                            ?: episode.shots.size

                        val mutableShots = episode.shots.toMutableList()
                        val safeIndex = insertAt.coerceIn(0, mutableShots.size)
                        // The title is built before the insert, so with 3 shots it reads "镜头 4"
                        // wherever the shot lands.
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

    @Synchronized
    fun deleteShot(
        projectId: String,
        episodeId: String,
        shotId: String
    ): VideoWorkspace {
        val workspace = load()
        val now = System.currentTimeMillis()
        var deletedShot: StoryboardShot? = null

        val updated = workspace.copy(
            projects = workspace.projects.map { project ->
                if (project.id != projectId) return@map project

                project.copy(
                    episodes = project.episodes.map { episode ->
                        if (episode.id != episodeId) return@map episode

                        // Captured from inside the map so the file cleanup below can see the
                        // removed shot's paths; it stays null when the episode id matches nothing.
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

        // An unknown shot or episode returns the loaded workspace untouched and unsaved, so the
        // reordered list built above is discarded.
        if (deletedShot == null) return workspace

        // Batches live at workspace level, so they are stripped of the id here; a batch with no
        // shots left is removed.
        val cleaned = updated.copy(
            batches = updated.batches
                .map { batch -> batch.copy(shotIds = batch.shotIds.filterNot { value -> value == shotId }) }
                .filter { batch -> batch.shotIds.isNotEmpty() }
        )

        // Saved before any file is removed, so the reference check runs against the state with the
        // shot already gone.
        save(cleaned)

        // Duplicated shots keep the storyboard, audio and sound-effect paths, so a path may still
        // be used by a copy; each one is checked against the cleaned workspace rather than removed
        // outright.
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
                        // An unknown shot leaves the episode as is, but the workspace is still
                        // saved with the project's updatedAt bumped.
                        if (index < 0) return@map episode

                        val original = episode.shots[index]
                        // Keeps prompt fields and settings but clears results, task ids,
                        // candidates and continuity state, so the copy starts as a fresh idle
                        // shot.
                        val duplicated = original.copy(
                            id = UUID.randomUUID().toString(),
                            title = "${original.title.ifBlank { "镜头 ${index + 1}" }} 副本",
                            videoCandidates = emptyList(),
                            selectedCandidateId = "",
                            resultVideoPath = "",
                            status = "idle",
                            reviewStatus = "pending",
                            promptStatus = "draft",
                            generationSummary = "",
                            regenerateReason = "",
                            videoTaskId = "",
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
                        // The copy sits directly after its source.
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

}
