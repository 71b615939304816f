/*
 * Builds a callback that hides the conversation manager, stores the given conversation as the
 * rename target, and fills the rename text with the conversation's current name. Any text already
 * in the rename field is overwritten.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ChatConversation

internal class StartRenameAction(
    private val conversation: ChatConversation,
    private val renameConversationValueState: MutableState<String>,
    private val showConversationManagerState: MutableState<Boolean>,
    private val renameConversationState: MutableState<ChatConversation?>,
) : Function0<Unit> {
    override fun invoke() {
        renameConversationValueState.value = conversation.name
        showConversationManagerState.value = false
        renameConversationState.value = conversation
    }
}
