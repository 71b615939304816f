/*
 * Renders one history row for a lazy list: the index picks an image, and each callback is bound to
 * that image through small action objects before being passed to HistoryImageCard.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.calsatec.model.GeneratedImage

/**
 * 历史记录列表项内容
 */
internal class HistoryItemContent(
    private val items: List<GeneratedImage>,
    private val onImageClick: (GeneratedImage) -> Unit,
    private val onEdit: (GeneratedImage) -> Unit,
    private val onRename: (GeneratedImage) -> Unit,
    private val onAddToLibrary: (GeneratedImage) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this throws; the list's item count must come from
        // this same list.
        val image = items[index]
        HistoryImageCard(
            image = image,
            onImageClick = ImageClickAction(onImageClick, image),
            onEdit = EditImageAction(onEdit, image),
            onRename = RenameImageAction(onRename, image),
            onAddToLibrary = AddToLibraryAction(onAddToLibrary, image)
        )
    }
}
