/*
 * Click handler for one filter choice: it makes that option the active filter and resets the
 * loaded-item count to 20.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ChatFileExportFilterOption(
    private val option: String,
    private val filterState: MutableState<String>,
    private val loadedCountState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        filterState.value = option
        loadedCountState.intValue = 20
    }
}
