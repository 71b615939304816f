/*
 * Writes the chosen group, or null, into the shared selected-group state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SelectedGroupChange(
    private val selectedGroup: MutableState<String?>
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        selectedGroup.value = s
    }
}
