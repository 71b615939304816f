package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

// Starts editing this file, or stops if it is already the one being edited.
internal class ToggleFileEditing(
    private val file: UnifiedAppApi.ChatExportFile,
    private val editingState: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // Null means no file is being edited; picking another file switches straight to it.
        editingState.value = if (editingState.value == file.id) null else file.id
    }
}
