/*
 * Select-all callback that acts only on the files currently visible. Checking adds their ids to
 * the selection and unchecking removes them, while selected files outside the list stay selected.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.UnifiedAppApi.ChatExportFile

internal class ChatFileExportSelectAll(
    private val visibleFiles: List<ChatExportFile>,
    private val selectedState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedState.value =
            if (checked) {
                selectedState.value + visibleFiles.map { it.id }
            } else {
                selectedState.value - visibleFiles.map { it.id }.toSet()
            }
    }
}
