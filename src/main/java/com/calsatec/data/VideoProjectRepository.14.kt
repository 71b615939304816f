package com.calsatec.data

import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoWorkspace

class VideoProjectRepository {
    /**
     * Each method loads, changes and saves under this instance's lock, so calls on the same
     * repository can't overwrite each other's saves.
     */
    @Synchronized
    fun setEpisodeBgm(projectId: String, episodeId: String, path: String, name: String, enabled: Boolean): VideoWorkspace {
        // Read the old path before the update, because the update overwrites it.
        val oldPath = load()
            .projects.firstOrNull { it.id == projectId }
            ?.episodes?.firstOrNull { it.id == episodeId }
            ?.bgmPath.orEmpty()
        val workspace = updateEpisode(projectId, episodeId) {
            it.copy(
                bgmName = name,
                bgmPath = path,
                originalAudioEnabled = !enabled,
                videoAudioVolumeMultiplier = 1f
            )
        }
        // The old file is checked against the saved workspace, so it survives if another episode
        // or shot still points at it.
        if (oldPath.isNotBlank() && oldPath != path) {
            deleteManagedVideoIfUnreferenced(oldPath, workspace)
        }
        return workspace
    }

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

    @Synchronized
    fun appendBatchLog(batchId: String, message: String): VideoWorkspace {
        // A blank message returns the current workspace without saving.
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

    @Synchronized
    fun pauseBatch(batchId: String): VideoWorkspace {
        return updateBatch(batchId) { batch ->
            if (batch.status == "running") batch.copy(status = "paused") else batch
        }
    }

    @Synchronized
    fun resumeBatch(batchId: String): VideoWorkspace {
        return updateBatch(batchId) { batch ->
            if (batch.status == "paused") batch.copy(status = "running") else batch
        }
    }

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
        // The batch keeps its entry with status "cancelled"; deleteBatch removes it.
        val batches = workspace.batches.map {
            if (it.id == batchId) it.copy(status = "cancelled", message = "任务已取消", finishedAt = now, updatedAt = now) else it
        }
        val next = workspace.copy(projects = projects, batches = batches)
        save(next)
        return next
    }

    @Synchronized
    fun updateEpisode(projectId: String, episodeId: String, transform: (DramaEpisode) -> DramaEpisode): VideoWorkspace {
        val workspace = load()
        val projects = workspace.projects.map { project ->
            if (project.id != projectId) return@map project
            // The project's updatedAt is refreshed even if no episode matches episodeId.
            project.copy(
                episodes = project.episodes.map { episode ->
                    if (episode.id == episodeId) transform(episode).copy(updatedAt = System.currentTimeMillis()) else episode
                },
                updatedAt = System.currentTimeMillis()
            )
        }
        val next = workspace.copy(projects = projects)
        save(next)
        return next
    }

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
        save(next)
        // This runs after the save and checks against `next`, so the removed batch's own reference
        // can't keep the file alive.
        deleteManagedVideoIfUnreferenced(batch.mergedVideoPath, next)
        return next
    }

    @Synchronized
    fun deletePartOutput(projectId: String, episodeId: String, partId: String): VideoWorkspace {
        val workspace = load()
        var deletedPath = ""
        val projects = workspace.projects.map { project ->
            if (project.id != projectId) return@map project
            project.copy(
                episodes = project.episodes.map { episode ->
                    if (episode.id != episodeId) return@map episode
                    // Set only for the matching episode. It stays empty if no part has this id.
                    deletedPath = episode.partOutputs.firstOrNull { it.id == partId }?.localPath.orEmpty()
                    episode.copy(
                        partOutputs = episode.partOutputs.filterNot { it.id == partId },
                        updatedAt = System.currentTimeMillis()
                    )
                },
                updatedAt = System.currentTimeMillis()
            )
        }
        // Nothing is saved when no path was captured, and the unchanged workspace is returned.
        if (deletedPath.isBlank()) return workspace
        val next = workspace.copy(projects = projects)
        save(next)
        deleteManagedVideoIfUnreferenced(deletedPath, next)
        return next
    }

    @Synchronized
    fun adoptOutputVersion(projectId: String, episodeId: String, versionId: String): VideoWorkspace {
        return updateEpisode(projectId, episodeId) { episode ->
            val version = episode.outputVersions.firstOrNull { it.id == versionId } ?: return@updateEpisode episode
            episode.copy(
                mergedVideoName = version.name,
                mergedVideoPath = version.localPath,
                mergedVideoIds = version.sourceShotIds
            )
        }
    }
}
