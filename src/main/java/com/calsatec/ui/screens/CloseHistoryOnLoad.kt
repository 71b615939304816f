/*
 * Same effect as CloseHistoryAction: invoking it clears the shared showHistory flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseHistoryOnLoad(
    private val showHistory: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHistory.value = false
    }
}
