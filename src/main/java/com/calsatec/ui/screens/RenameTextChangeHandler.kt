/*
 * Callable that copies each edited rename text into the shared renameText state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class RenameTextChangeHandler(
    private val renameText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        renameText.value = it
    }
}
