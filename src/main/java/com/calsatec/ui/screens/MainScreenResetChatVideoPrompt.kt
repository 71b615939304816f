/*
 * Clears the pending chat video prompt by writing an empty string into its shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenResetChatVideoPrompt(
    private val pendingChatVideoPrompt: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        pendingChatVideoPrompt.value = ""
    }
}
