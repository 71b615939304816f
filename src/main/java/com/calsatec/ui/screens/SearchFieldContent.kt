/*
 * Composable single-line search field for a lazy list item, bound both ways to a shared query
 * state. It displays searchQuery.value and routes each edit through SearchQueryChangeHandler. The
 * leading icon and placeholder come from AssetSearchFieldSlots, and the trailing icon is built
 * from the same query state.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class SearchFieldContent(
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember(searchQuery) { SearchQueryChangeHandler(searchQuery) },
            modifier = Modifier
                .fillMaxWidth(),
            singleLine = true,
            leadingIcon = AssetSearchFieldSlots.LeadingIcon,
            placeholder = AssetSearchFieldSlots.Placeholder,
            trailingIcon = SearchTrailingIcon(searchQuery),
        )
    }
}
