/*
 * Switches to the given tab and closes both the add dialog and any open edit.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun SelectTabAndCloseDialog(
    index: Int,
    selectedTab: MutableIntState,
    showAddDialog: MutableState<Boolean>,
    editingConfig: MutableState<MediaApiDraft?>
) {
    selectedTab.intValue = index
    showAddDialog.value = false
    editingConfig.value = null
}
