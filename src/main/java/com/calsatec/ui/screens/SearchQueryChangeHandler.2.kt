/*
 * Callback for search text changes. It stores each new query in the shared search state as it
 * comes in, with no trimming or filtering.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SearchQueryChangeHandler(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(query: String) {
        searchQuery.value = query
    }
}
