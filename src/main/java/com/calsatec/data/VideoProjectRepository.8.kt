package com.calsatec.data

import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoWorkspace
import java.util.UUID

class VideoProjectRepository {

    /**
     * The load, modify and save runs under the instance lock, so two calls on one repository
     * cannot both load the same state and overwrite each other's save.
     */
    @Synchronized
    fun removeProjectAssetReference(projectId: String, projectAssetId: String, referenceAssetId: String): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val asset = project.projectAssets.firstOrNull { it.id == projectAssetId } ?: return workspace
        // If the link does not exist, nothing is saved and the loaded workspace comes back
        // unchanged.
        if (asset.referenceAssetIds.orEmpty().none { it == referenceAssetId }) return workspace
        val assets = project.projectAssets.map {
            if (it.id == projectAssetId) it.copy(referenceAssetIds = it.referenceAssetIds.filterNot { id -> id == referenceAssetId }, updatedAt = System.currentTimeMillis())
            else it
        }
        // The reference is looked up before it is filtered out so its local path is still
        // available for the file cleanup below.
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
        save(updated)
        // Runs only after the save and checks against the saved workspace, so the file is deleted
        // only if nothing left in it still points at the path.
        if (!assetIsReferenced) deleteManagedVideoIfUnreferenced(reference?.localPath.orEmpty(), updated)
        return updated
    }

    @Synchronized
    fun addEpisode(projectId: String): DramaEpisode? {
        val project = load().projects.firstOrNull { it.id == projectId } ?: return null
        // With 3 episodes, the new one is titled 第4集.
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
        val updated = workspace.copy(
            projects = workspace.projects.map { if (it.id == projectId) project.copy(episodes = project.episodes.filterNot { item -> item.id == episodeId }, updatedAt = System.currentTimeMillis()) else it },
            batches = workspace.batches.filterNot { it.projectId == projectId && it.episodeId == episodeId },
        )
        save(updated)
        cleanupPaths.forEach { deleteManagedVideoIfUnreferenced(it, updated) }
        return updated
    }

    @Synchronized
    fun saveBatch(batch: VideoGenerationBatch): VideoWorkspace {
        val workspace = load()
        val batches = if (workspace.batches.any { it.id == batch.id }) {
            workspace.batches.map { if (it.id == batch.id) batch else it }
        } else {
            // New batches go first, while an existing batch is replaced where it stands.
            listOf(batch) + workspace.batches
        }
        val updated = workspace.copy(batches = batches)
        save(updated)
        return updated
    }
}
