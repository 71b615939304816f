/*
 * Callback that hands each chosen group string, with the selectedGroup state, to setSelectedGroup.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class VideoModelPickerGroupChanged(
    private val selectedGroup: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        setSelectedGroup(selectedGroup, s)
    }
}
