/*
 * Text-change handler that writes each new query string into the shared search state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SearchQueryChange(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
