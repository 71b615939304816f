/*
 * Chooses which reference asset ids go with one storyboard shot. It keeps only the assets whose
 * @token appears in the shot's visual prompt, unless `requireExplicitMentions` is false. The
 * chosen ids are ordered as first frame, then body images, then last frame, and the list is capped
 * at `maxImages`. Assets that are not found in the project's `referenceAssets` are always dropped.
 */
package com.calsatec.data

import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

object StoryboardReferenceResolver {
    const val DEFAULT_MAX_IMAGES = 9

    fun resolve(
        project: VideoProject,
        shot: StoryboardShot,
        maxImages: Int = DEFAULT_MAX_IMAGES,
        requireExplicitMentions: Boolean = true
    ): List<String> {
        // A zero or negative cap returns an empty list before any lookup is done.
        if (maxImages <= 0) return emptyList()
        val assetsById = project.referenceAssets.associateBy { it.id }
        // The first-frame and last-frame ids are removed here so that they can only be placed in
        // their own slots, and `distinct` then drops repeated ids.
        val candidateIds = shot.referenceAssetIds.filter {
            it != shot.firstFrameReferenceAssetId &&
                it != shot.lastFrameReferenceAssetId
        }.distinct()
        // The fallback label counts positions among the filtered candidates only. For example, the
        // third remaining id with no name gets the label "图3".
        val referenceLabels = candidateIds.mapIndexed { index, assetId ->
            val label = shot.referenceAssetNames[assetId]
                .orEmpty()
                .ifBlank { "图${index + 1}" }
            assetId to label
        }.toMap()

        // Any one matching token is enough: the shot label, the asset's own name, the frame
        // keyword for frame assets, or the name of a character or project asset that owns this id.
        // An unknown id fails even when mentions are not required.
        fun explicitlyMentioned(assetId: String): Boolean {
            val asset = assetsById[assetId] ?: return false
            if (!requireExplicitMentions) return true
            val label = referenceLabels[assetId]?.takeIf(String::isNotBlank)
            if (label != null && shot.visualPrompt.containsToken("@$label")) return true
            if (asset.name.isNotBlank() && shot.visualPrompt.containsToken("@${asset.name}")) return true
            if (assetId == shot.firstFrameReferenceAssetId && shot.visualPrompt.containsToken("@首帧")) return true
            if (assetId == shot.lastFrameReferenceAssetId && shot.visualPrompt.containsToken("@尾帧")) return true
            if (
                project.characters.any { character ->
                    assetId in character.referenceAssetIds &&
                        character.name.isNotBlank() &&
                        shot.visualPrompt.containsToken("@${character.name}")
                }
            ) return true
            if (
                project.projectAssets.any { projectAsset ->
                    assetId in projectAsset.referenceAssetIds &&
                        projectAsset.name.isNotBlank() &&
                        shot.visualPrompt.containsToken("@${projectAsset.name}")
                }
            ) return true
            return false
        }

        // A missing or unmentioned frame becomes an empty string, so the later checks test for
        // blank instead of null.
        val firstFrameId = shot.firstFrameReferenceAssetId
            ?.takeIf { it in assetsById && explicitlyMentioned(it) }
            .orEmpty()
        // The last frame is skipped when it has the same id as the first frame.
        val lastFrameId = shot.lastFrameReferenceAssetId
            ?.takeIf { it in assetsById && it != firstFrameId && explicitlyMentioned(it) }
            .orEmpty()
        val bodyIds = candidateIds
            .filter { it in assetsById && it != firstFrameId && it != lastFrameId && explicitlyMentioned(it) }
            .distinct()

        return buildList {
            if (firstFrameId.isNotBlank()) add(firstFrameId)
            // One slot is held back so that body images cannot push out the last frame. With a cap
            // of 9 and both frames present, at most 7 body images are taken.
            val reservedLastFrameSlots = if (lastFrameId.isBlank()) 0 else 1
            addAll(bodyIds.take((maxImages - size - reservedLastFrameSlots).coerceAtLeast(0)))
            // With a cap of 1 and a first frame present, the list is already full here, so the
            // last frame is dropped.
            if (lastFrameId.isNotBlank() && size < maxImages) add(lastFrameId)
        }
    }

    // The token counts only when followed by whitespace, end of text or punctuation.
    private fun String.containsToken(token: String): Boolean =
        token.isNotBlank() &&
            Regex(
                Regex.escape(token) +
                    "(?=[\\s，。！？!?；;：:、,.]|$)",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(this)
}
