/*
 * Text-change handler that copies each new search text into shared state, without trimming or
 * limit.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private class SearchChanged(
    private val search: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        search.value = value
    }
}
