/*
 * Fills a lazy list with one row per generated video, taking each row's key from VideoIdSelector
 * applied to that entry and drawing rows with GeneratedVideoItemContent, which gets the same
 * selectedIds state for every row.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class GeneratedVideoHistoryPickerItems(
    private val videos: List<GeneratedVideoReferenceEntry>,
    private val selectedIds: MutableState<Set<String>>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.items(
            count = videos.size,
            key = VideoIdSelector.let { key -> { index: Int -> key(videos[index]) } },
            contentType = { index -> NoContentType(videos[index]) },
            itemContent = GeneratedVideoItemContent(videos, selectedIds),
        )
    }
}
