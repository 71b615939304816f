package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Lazy list item that lists the problems found in the drama assets.
internal class AssetIssuesItem(
    private val issues: List<String>
) {
    /**
     * The list is shown as given; itemScope is not used.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        DramaAssetIssuePanel(issues)
    }
}
