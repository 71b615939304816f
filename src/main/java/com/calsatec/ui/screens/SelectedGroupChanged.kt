/*
 * Handler that stores the chosen group in shared state; a null value is stored as null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private class SelectedGroupChanged(
    private val selectedGroup: MutableState<String?>
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        selectedGroup.value = value
    }
}
