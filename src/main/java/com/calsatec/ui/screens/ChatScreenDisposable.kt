/*
 * Cleanup for a Compose DisposableEffect that marks the chat screen inactive once the effect is
 * disposed.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.calsatec.data.ChatRequestRuntime

internal class ChatScreenDisposable(
    private val screenActive: MutableState<Boolean>,
    private val currentConversationId: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        screenActive.value = false
        // The id is read when dispose runs, so the conversation selected last is the one cleared.
        ChatRequestRuntime.clearVisibleConversation(currentConversationId.value)
    }
}
