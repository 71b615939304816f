package com.calsatec.data

import com.calsatec.model.ProjectAsset
import com.calsatec.model.ProjectAssetCategory
import com.calsatec.model.VideoWorkspace

class VideoProjectRepository {

    /**
     * Synchronized so that the load, modify and save steps of concurrent calls do not interleave.
     * Unknown project, character or reference returns the loaded workspace without saving.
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
        // Looked up before the filtering so its localPath is still known for the file cleanup.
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

        // Saved before the file cleanup, which is checked against nextWorkspace rather than the
        // old state.
        save(nextWorkspace)
        if (!stillReferenced) {
            deleteManagedVideoIfUnreferenced(removedAsset?.localPath.orEmpty(), nextWorkspace)
        }
        return nextWorkspace
    }

    @Synchronized
    fun upsertProjectAsset(projectId: String, asset: ProjectAsset): VideoWorkspace {
        val workspace = load()
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        // A category outside ProjectAssetCategory.all, or "person", becomes "other". Aliases and
        // tags are trimmed, blanks dropped and duplicates removed in first-seen order. Priority is
        // clamped, e.g. 150 becomes 100 and -5 becomes 0.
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
        // An existing id is replaced in place so list order is kept; a new id is appended at the
        // end.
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
        // A reference stays if any character or remaining project asset still lists it. For
        // example, if the removed asset had refs {a, b} and a character lists a, only b is
        // removed.
        val remainingReferenceIds = (project.characters.flatMap { it.referenceAssetIds.orEmpty() } +
            remainingProjectAssets.flatMap { it.referenceAssetIds.orEmpty() }).toSet()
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
        save(nextWorkspace)
        // Files are checked only after the save, against the saved workspace.
        removedReferenceAssets.forEach { deleteManagedVideoIfUnreferenced(it.localPath, nextWorkspace) }
        return nextWorkspace
    }
}
