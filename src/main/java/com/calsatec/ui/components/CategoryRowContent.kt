/*
 * Fills a lazy row with category chips: a leading chip bound to SelectAllCategoryAction, one chip
 * per library category, then a trailing chip bound to ShowAddCategoryAction. All chips share
 * selectedCategoryState, where null means no category is chosen, so the leading chip shows as
 * selected.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.calsatec.data.AssetLibraryData

internal class CategoryRowContent(private val selectedCategoryState: MutableState<String?>, private val libraryState: MutableState<AssetLibraryData>, private val newCategoryNameState: MutableState<String>, private val showAddCategoryState: MutableState<Boolean>) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.item { LibraryCategoryChip("\u5168\u90e8", selectedCategoryState.value == null, SelectAllCategoryAction(selectedCategoryState)) }
        val categories = libraryState.value.categories
        // A chip shows as selected only when its name equals the selected value, and clicking it
        // stores that name.
        lazyRow.items(categories) { category -> LibraryCategoryChip(category, selectedCategoryState.value == category, { selectedCategoryState.value = category }) }
        lazyRow.item { LibraryCategoryChip("+ \u65b0\u5efa\u5206\u7c7b", false, ShowAddCategoryAction(newCategoryNameState, showAddCategoryState)) }
    }
}
