/*
 * Callback that passes each new query text and the query state to setQuery.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class VideoModelPickerQueryChanged(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setQuery(query, it)
    }
}
