package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

// Clears the selection when every task is selected, otherwise selects all tasks.
internal class VideoHistoryAddSelectAll(
    private val selectedIdsState: MutableState<Set<String>>,
    private val tasksState: MutableState<List<UnifiedAppApi.RemoteTask>>
) : () -> Unit {
    override fun invoke() {
        // Compares counts only, not ids. With no tasks, both counts are zero, so the selection
        // stays empty.
        selectedIdsState.value = if (selectedIdsState.value.size == tasksState.value.size) {
            emptySet()
        } else {
            tasksState.value.map { it.id }.toSet()
        }
    }
}
