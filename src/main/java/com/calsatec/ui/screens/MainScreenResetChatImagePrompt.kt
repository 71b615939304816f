/*
 * Clears the pending chat image prompt by writing an empty string into its shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenResetChatImagePrompt(
    private val pendingChatImagePrompt: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        pendingChatImagePrompt.value = ""
    }
}
