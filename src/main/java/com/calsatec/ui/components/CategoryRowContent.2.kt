/*
 * Lays out a horizontal row of a label naming the current category, one chip per library category,
 * and a trailing button that raises showAddCategory. The label and the chips read the same
 * selectedCategory state, so picking a chip updates both. With no categories the row still shows
 * the label and the button.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.data.AssetLibraryData

/**
 * Row content supplies category chips plus add button.
 */
internal class CategoryRowContent(
    private val selectedCategory: MutableState<String>,
    private val library: MutableState<AssetLibraryData>,
    private val newCategoryName: MutableState<String>,
    private val showAddCategory: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyRow: LazyListScope) {
        // The label joins a fixed prefix to the selected category's text, with no separator.
        lazyRow.item {
            Text(
                text = "名称" + selectedCategory.value,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        val categories = library.value.categories
        val itemContent = CategoryItemContent(categories, selectedCategory)
        // Indices restart at zero in this block: for categories A and B the row shows label, A, B,
        // button, yet the chips get 0 and 1. A null key keeps identity positional.
        lazyRow.items(
            count = categories.size,
            key = null,
            contentType = CategoryContentType({ null }, categories),
        ) { index ->
            itemContent.invoke(index)
        }

        lazyRow.item {
            // Clears the name before showing the form so it opens blank.
            TextButton(
                onClick = {
                    newCategoryName.value = ""
                    showAddCategory.value = true
                },
                shape = RoundedCornerShape(8.dp),
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("类别")
            }
        }
    }
}
