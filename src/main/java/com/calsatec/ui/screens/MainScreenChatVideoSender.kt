/*
 * Stores the given prompt as the pending chat video prompt, then sets the selected tab to 2, in
 * that order.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenChatVideoSender(
    private val pendingChatVideoPrompt: MutableState<String>,
    private val selectedTab: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(prompt: String) {
        pendingChatVideoPrompt.value = prompt
        selectedTab.value = 2
    }
}
