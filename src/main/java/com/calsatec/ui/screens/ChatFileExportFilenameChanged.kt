/*
 * Text-field callback that stores the typed export file name, cut to at most 90 characters.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ChatFileExportFilenameChanged(
    private val filenameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(filename: String) {
        filenameState.value = filename.take(90)
    }
}
