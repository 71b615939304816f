/*
 * Writes each text change into the shared search query state, replacing its value.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchQueryChangeHandler(private val searchQuery: MutableState<String>) : (String) -> Unit {
    override fun invoke(query: String) {
        searchQuery.value = query
    }
}
