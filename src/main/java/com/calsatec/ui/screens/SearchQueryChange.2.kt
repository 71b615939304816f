/*
 * Callback that writes each new text value into searchQuery, replacing the previous query.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SearchQueryChange(private val searchQuery: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
