package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

// Updates the model picker's search query state
internal class MotionModelPickerSearchChange(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {

    override fun invoke(query: String) {
        // Writing the state recomposes its readers with the new query.
        searchQuery.value = query
    }
}
