package com.calsatec.data

import android.util.Log
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.VideoWorkspace

class VideoProjectRepository {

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
                    // An unknown shot leaves the episode unchanged, but the project's updatedAt is
                    // still bumped and the workspace is still saved.
                    if (currentIndex < 0 || episode.shots.isEmpty()) return@map episode
                    val mutable = episode.shots.toMutableList()
                    val moving = mutable.removeAt(currentIndex)
                    // Clamped against the size after removal, so the target is a position in the
                    // final list: with 5 shots, a target of 99 becomes 4 (last) and -3 becomes 0.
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

    @Synchronized
    fun setStoryboardImage(
        projectId: String,
        episodeId: String,
        shotId: String,
        imagePath: String
    ): VideoWorkspace {
        // Read before the update, because the update overwrites this path.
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
        // The check runs against the updated workspace, so a file still used by another shot is
        // kept.
        if (previousPath.isNotBlank() && previousPath != imagePath) {
            deleteManagedVideoIfUnreferenced(previousPath, updated)
        }
        return updated
    }

    @Synchronized
    fun addShotReferenceAssets(
        projectId: String,
        episodeId: String,
        shotId: String,
        assets: List<VideoReferenceAsset>
    ): VideoWorkspace {
        // Nothing to add, so return the stored workspace without saving.
        if (assets.isEmpty()) return load()
        val current = load()
        val now = System.currentTimeMillis()
        val projects = current.projects.map { currentProject ->
            if (currentProject.id != projectId) return@map currentProject

            // Existing assets are merged first, so their ids win; an incoming asset with a known
            // id or the same normalized path is dropped and recorded in idMap.
            val assetMerge = mergeReferenceAssets(currentProject.referenceAssets, assets)
            // The first pass rewrites every reference in the project to canonical ids, so no
            // character, asset or shot points at a dropped id. It keeps the project's updatedAt;
            // only the final copy sets it to now.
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
                            // Incoming assets are translated through idMapValue to the canonical
                            // ids they were folded into. Blank results are dropped.
                            val incomingManualIds = assets
                                .map { idMapValue(it, assetMerge.idMap) }
                                .filter { it.isNotBlank() }
                                .distinct()
                            // Existing manual ids keep their order, and new ones are appended
                            // after them.
                            val manualIds = (
                                safeShotBase.manualReferenceAssetIds + incomingManualIds
                                ).distinct()
                            // Every manual id is also an ordinary reference id, listed after the
                            // ones already present.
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
                            // syncReferences is given the merged project so that shot ids resolve
                            // against the canonical asset list.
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

        // An id match is checked before a path match. Assets without a normalized path dedupe by
        // id only. Duplicates within the incoming list are folded too.
        fun addCanonical(asset: VideoReferenceAsset): VideoReferenceAsset {
            val normalizedPath = normalizedAssetPath(asset.localPath)
            val sameId = byId[asset.id]
            if (sameId != null) {
                // When an incoming id matches an existing one, this maps the id to itself.
                idMap[asset.id] = sameId.id
                return sameId
            }
            // Example: existing A at /x and incoming B at /x give idMap[B] = A, and B is not
            // added.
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

        existing.forEach(::addCanonical)
        incoming.forEach(::addCanonical)
        return ReferenceAssetMerge(canonical, idMap)
    }

    /**
     * Collapsing ids can make duplicates, so the list is deduplicated after mapping, keeping the
     * first occurrence.
     */
    private fun remapReferenceIds(ids: List<String>, idMap: Map<String, String>): List<String> =
        ids.map { idMap[it] ?: it }.filter(String::isNotBlank).distinct()

    private fun remapReferenceNames(
        names: Map<String, String>,
        idMap: Map<String, String>
    ): Map<String, String> = buildMap {
        names.forEach { (id, name) ->
            val mappedId = idMap[id] ?: id
            // When two ids map to one canonical id, the first stored name is kept. Blank ids and
            // blank names are dropped.
            if (mappedId.isNotBlank() && name.isNotBlank() && !containsKey(mappedId)) {
                put(mappedId, name)
            }
        }
    }

}
