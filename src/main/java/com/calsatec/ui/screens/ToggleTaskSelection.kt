/*
 * Flips one task's selection based on the flag captured at construction, not the current set.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

internal class ToggleTaskSelection(
    private val selected: Boolean,
    private val task: UnifiedAppApi.RemoteTask,
    private val selectedIdsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // True removes the id, false adds it; a new set is assigned.
        selectedIdsState.value = if (selected) {
            selectedIdsState.value - task.id
        } else {
            selectedIdsState.value + task.id
        }
    }
}
