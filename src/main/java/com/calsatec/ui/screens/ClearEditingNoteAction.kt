/*
 * Resets the shared editing entry to null each time this callback is invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearEditingNoteAction(
    private val editingNoteEntry: MutableState<ImagePickerEntry?>,
) : () -> Unit {
    override fun invoke() {
        editingNoteEntry.value = null
    }
}
