/*
 * Draws the chip for one index of a category list inside a lazy list, and marks the chip whose
 * category equals selectedCategory.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calsatec.model.ProjectAssetCategory

internal class AssetCategoryItemContent(
    private val items: List<String>,
    private val selectedCategory: String,
    private val onCategorySelected: Function1<String, Unit>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must lie within items, or get throws.
        val category: String = items.get(index)
        // The click action is remembered per callback and category, so recomposition reuses it
        // until either changes.
        AssetCategoryChip(
            ProjectAssetCategory.label(category),
            selectedCategory == category,
            remember(onCategorySelected, category) { CategoryClickAction(onCategorySelected, category) },
        )
    }
}
