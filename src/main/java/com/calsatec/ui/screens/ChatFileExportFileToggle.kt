/*
 * Checkbox callback that adds or removes this file's id in the shared set of selected ids,
 * replacing the whole set so Compose sees the change.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.UnifiedAppApi.ChatExportFile

private class ChatFileExportFileToggle(
    private val file: ChatExportFile,
    private val selectedState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedState.value =
            if (checked) {
                selectedState.value + file.id
            } else {
                selectedState.value - file.id
            }
    }
}
