/*
 * Draws one category chip for a row index, marking it selected when it equals the shared selected
 * category.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Item renderer for category chips in the asset library picker.
 */
class CategoryItemContent(
    private val items: List<Any?>,
    private val selectedCategory: MutableState<String>,
) {
    @Composable
    fun invoke(index: Int) {
        val category = items[index] as String
        val selected = selectedCategory.value == category
        // A click writes this chip's name into the shared state, which recomposes every chip's
        // selected flag.
        val onClick = remember(selectedCategory, category) {
            { selectedCategory.value = category }
        }
        LibraryCategoryChip(
            text = category,
            selected = selected,
            onClick = onClick,
        )
    }
}
