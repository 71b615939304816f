/*
 * Writes each new search string into the shared state, replacing the previous value entirely.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ChatModelSettingsSearchAction(
    private val search: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        search.value = it
    }
}
