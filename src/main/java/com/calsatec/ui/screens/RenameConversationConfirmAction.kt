/*
 * A callback bound to one conversation that renames it through updateConversationName. It passes
 * the conversation's id and the edited name, which is read when the callback runs.
 * renameConversation is passed along, so the call can reach the pending-rename state that
 * ClearRenameConversationAction resets.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import kotlinx.coroutines.CoroutineScope

internal class RenameConversationConfirmAction(
    private val conversation: ChatConversation,
    private val renameConversationValue: MutableState<String>,
    private val prefsManager: PreferencesManager,
    private val scope: CoroutineScope,
    private val conversations: MutableState<List<ChatConversation>>,
    private val renameConversation: MutableState<ChatConversation?>,
) : () -> Unit {
    override fun invoke() {
        updateConversationName(
            prefsManager = prefsManager,
            scope = scope,
            conversations = conversations,
            renameConversation = renameConversation,
            conversationId = conversation.id,
            name = renameConversationValue.value
        )
    }
}
