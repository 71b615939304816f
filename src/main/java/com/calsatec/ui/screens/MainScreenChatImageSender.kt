/*
 * Stores the given prompt as the pending chat image prompt, then sets the selected tab to 0, in
 * that order.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenChatImageSender(
    private val pendingChatImagePrompt: MutableState<String>,
    private val selectedTab: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(prompt: String) {
        pendingChatImagePrompt.value = prompt
        selectedTab.value = 0
    }
}
