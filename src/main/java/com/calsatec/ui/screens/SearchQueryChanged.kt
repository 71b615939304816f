/*
 * Text-change handler that copies each new search string into shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

class SearchQueryChanged(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { searchQuery.value = it }
}
