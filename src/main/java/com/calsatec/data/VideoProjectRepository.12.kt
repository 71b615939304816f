package com.calsatec.data

import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.VideoWorkspace
import java.io.File
import java.security.MessageDigest

class VideoProjectRepository {

    /**
     * Blank ids are dropped and repeats collapse to their first position. The result keeps
     * selection order, and every selected id ends up with a non-blank name.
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
        // Only the kept names of selected ids are counted. For example, with {a:"图2", b:"Hero"}
        // and ids [a, b, c, d], c becomes "图3" and d becomes "图4".
        var nextNumber = (usedNumbers.maxOrNull() ?: 0) + 1
        selectedIds.filter { !result.containsKey(it) }.forEach { id ->
            result[id] = "图$nextNumber"
            nextNumber += 1
        }
        return result
    }

    private fun VideoReferenceAsset.idMapValue(idMap: Map<String, String>): String {
        // An unmapped asset falls back to its own id.
        return idMap[id] ?: id
    }

    /**
     * Returns null for a blank path. If canonical resolution fails, the trimmed text is used.
     * Lowercasing makes paths that differ only in letter case compare equal.
     */
    private fun normalizedAssetPath(path: String): String? {
        val cleaned = path.trim().takeIf { it.isNotBlank() } ?: return null
        return runCatching { File(cleaned).canonicalPath }
            .getOrDefault(cleaned)
            .lowercase()
    }

    private fun fileDigest(file: File): String? {
        // Missing, non-regular or empty files and any read error give null, so they never match by
        // content.
        if (!file.isFile || file.length() <= 0L) return null
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    // A read count of -1 marks end of stream, and 0 also stops the loop.
                    if (count <= 0) break
                    digest.update(buffer, 0, count)
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
            digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        }.getOrNull()
    }

    private fun findExistingAssetByFile(file: File): VideoReferenceAsset? {
        val targetPath = normalizedAssetPath(file.absolutePath)
        val projects = load().projects
        projects.asSequence()
            .flatMap { project -> (project.referenceAssets + project.outputAssets).asSequence() }
            .firstOrNull { asset -> normalizedAssetPath(asset.localPath) == targetPath }
            ?.let { return it }

        // A path match wins. Content hashing runs only when no asset shares the path.
        val targetDigest = fileDigest(file) ?: return null
        return projects.asSequence()
            .flatMap { project -> (project.referenceAssets + project.outputAssets).asSequence() }
            .firstOrNull { asset ->
                val candidate = File(asset.localPath)
                // The cheap length check runs first, so only same-sized candidates are hashed.
                candidate.length() == file.length() && fileDigest(candidate) == targetDigest
            }
    }

    @Synchronized
    fun linkShotReferenceAssets(
        projectId: String,
        episodeId: String,
        shotId: String,
        assetIds: List<String>
    ): VideoWorkspace {
        val selectedIds = assetIds

        // For an unknown project, the stored workspace is returned unchanged.
        val project = load().projects.firstOrNull { it.id == projectId } ?: return load()
        // Only ids already among the project's reference assets are linked, in the project's
        // order.
        val assets = project.referenceAssets
            .filter { it.id in selectedIds }

        return addShotReferenceAssets(projectId, episodeId, shotId, assets)
    }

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
            // On an id clash the existing entry is kept.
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
                                // A null asset clears the frame to an empty id.
                                shot.copy(openingFrameAssetId = asset?.id.orEmpty(), updatedAt = now)
                            } else {
                                shot.copy(endFrameAssetId = asset?.id.orEmpty(), updatedAt = now)
                            }
                            // Receives the project with the new asset added, so the new id
                            // resolves.
                            StoryboardPromptComposer.syncReferences(updatedShot, projectWithAssets)
                        }
                    )
                }
            projectWithAssets.copy(episodes = updatedEpisodes, updatedAt = now)
        }
        return workspace.copy(projects = updatedProjects).also(::save)
    }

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
                    .filter { it !in setOf(shot.openingFrameAssetId, shot.endFrameAssetId) }
                    .toSet()
            }
            // If the asset is not referenced by this shot, the shot is returned unchanged.
            if (assetId !in shotReferenceAssets) return@updateShot shot
            val removedId = "del-$assetId"
            val newOrder = shot.referenceOrderIds
                .ifEmpty {
                    project.referenceAssets.filter { asset ->
                        asset.id in shotReferenceAssets ||
                            asset.id == shot.openingFrameAssetId ||
                            asset.id == shot.endFrameAssetId
                    }.map { it.id }
                }
                .toggle(removedId)
            // Entries that pointed at the removed asset are redirected to the "del-" marker.
            val newIdMap = shot.referenceIdMap.toMutableMap().also { map ->
                map.toList().forEach { (oldId, newId) ->
                    if (newId == assetId) map[oldId] = removedId
                }
                if (assetId !in map) map[assetId] = removedId
            }
            shot.copy(
                referenceAssetIds = shotReferenceAssets - assetId,
                openingFrameAssetId = shot.openingFrameAssetId.takeIf { it != assetId }.orEmpty(),
                endFrameAssetId = shot.endFrameAssetId.takeIf { it != assetId }.orEmpty(),
                referenceOrderIds = newOrder,
                hiddenReferenceIds = shot.hiddenReferenceIds + assetId,
                referenceIdMap = newIdMap
            ).asConsistent(project.copy(referenceAssets = project.referenceAssets.filterNot { it.id == assetId }))
        }
    }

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
            shot.copy(referenceNames = shot.referenceNames + (assetId to newName.trim()))
        }
    }

}
