/*
 * Builds lazy-list content from a fixed list of images and can be passed wherever a LazyListScope
 * content lambda is expected.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.calsatec.model.GeneratedImage

internal class HistoryDrawerImagesLambda(
    private val images: List<GeneratedImage>,
    private val onImageClick: (GeneratedImage) -> Unit,
    private val onEdit: (GeneratedImage) -> Unit,
    private val onRename: (GeneratedImage) -> Unit,
    private val onAddToLibrary: (GeneratedImage) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Each row gets its own image but shares the same four callbacks, each of which takes a
        // GeneratedImage.
        listScope.items(images) { image ->
            HistoryDrawerItem(
                image = image,
                onClick = onImageClick,
                onEdit = onEdit,
                onRename = onRename,
                onAddToLibrary = onAddToLibrary,
            )
        }
    }
}
