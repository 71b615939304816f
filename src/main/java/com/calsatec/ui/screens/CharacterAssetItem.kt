/*
 * Renders one character from a list as an asset card in a lazy list. It looks up the character's
 * reference images in the project assets and binds each card action to that character before
 * calling the caller's callbacks.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CharacterAssetItem(
    private val items: List<com.calsatec.model.DramaCharacter>,
    private val project: com.calsatec.model.VideoProject,
    private val onAddImages: (com.calsatec.model.DramaCharacter) -> Unit,
    private val onEditCharacter: (com.calsatec.model.DramaCharacter) -> Unit,
    private val onDeleteCharacter: (com.calsatec.model.DramaCharacter) -> Unit,
    private val onRemoveImage: (com.calsatec.model.DramaCharacter, String) -> Unit,
    private val onPreviewImage: (com.calsatec.model.DramaCharacter, String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
          // The index comes from the lazy list and must lie within items, or the lookup throws.
          val item = items[index]
        // A null ID list counts as empty. Images keep the order of project.referenceAssets, and
        // IDs without a matching asset are skipped.
        val imageAssets = project.referenceAssets.filter { it.id in (item.referenceAssetIds ?: emptyList()) }
        // Blank fields fall back to a placeholder, and the badge shows at most the first 8
        // characters of the ID.
        AssetCardShell(
            title = item.name,
            subtitle = "外貌：${item.appearance.ifBlank { "未设置" }}",
            detail = "性格：${item.personality.ifBlank { "未设置" }} · 音色：${item.voiceProfileId.ifBlank { "未设置" }}",
            badge = "人物 · ${imageAssets.size}张参考图 · ID ${item.id.take(8)}",
            images = imageAssets.map { it.id to it.localPath },
            onAddImages = { onAddImages(item) },
            onEdit = { onEditCharacter(item) },
            onDelete = { onDeleteCharacter(item) },
            onRemoveImage = { imageId -> onRemoveImage(item, imageId) },
            onPreviewImage = { imageId -> onPreviewImage(item, imageId) }
        )
    }
}
