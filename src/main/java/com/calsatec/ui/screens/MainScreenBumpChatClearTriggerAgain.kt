/*
 * Raises the shared chat clear counter by one per call, giving readers of that state a fresh
 * value.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenBumpChatClearTriggerAgain(
    private val chatClearTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        chatClearTrigger.value = chatClearTrigger.value + 1
    }
}
