/*
 * Sets one task's selection to a given Boolean by adding or removing its id.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

internal class SetTaskSelected(
    private val task: UnifiedAppApi.RemoteTask,
    private val selectedIdsState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        // Repeating a call with the same flag leaves the set unchanged.
        selectedIdsState.value = if (selected) {
            selectedIdsState.value + task.id
        } else {
            selectedIdsState.value - task.id
        }
    }
}
