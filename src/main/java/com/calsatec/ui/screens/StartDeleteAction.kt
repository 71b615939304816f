/*
 * Builds a callback that hides the conversation manager and stores the given conversation in the
 * delete state. Any conversation stored there earlier is replaced.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ChatConversation

internal class StartDeleteAction(
    private val conversation: ChatConversation,
    private val showConversationManagerState: MutableState<Boolean>,
    private val deleteConversationState: MutableState<ChatConversation?>,
) : Function0<Unit> {
    override fun invoke() {
        showConversationManagerState.value = false
        deleteConversationState.value = conversation
    }
}
