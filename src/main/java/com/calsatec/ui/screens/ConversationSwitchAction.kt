/*
 * Wraps a switch to one conversation as a zero-argument function, so it can be passed directly as
 * a click handler. The constructor captures the target conversation along with the chat screen's
 * state holders. Invoking it forwards them unchanged to switchConversation, together with the
 * conversation's id.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation

/**
 * Each instance is bound to a single conversation, and only that conversation's id is read, at
 * invoke time.
 */
private class ConversationSwitchAction(
    private val conversation: ChatConversation,
    private val prefsManager: PreferencesManager,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val currentConversationId: MutableState<String>,
    private val showConversationManager: MutableState<Boolean>,
    private val conversations: MutableState<List<ChatConversation>>,
    private val unreadConversationIds: MutableState<Set<String>>,
    private val isTyping: MutableState<Boolean>,
    private val thinkingStatus: MutableState<String>,
    private val thinkingSteps: MutableState<List<String>>,
    private val streamingReasoning: MutableState<String>,
    private val inputValue: MutableState<TextFieldValue>,
    private val pendingAttachments: MutableState<List<UiChatAttachment>>,
    private val showReferenceMentions: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // The argument order must follow switchConversation's parameter list. Several arguments
        // share the types MutableState<String> or MutableState<Boolean>, so swapping two of them
        // would still compile.
        switchConversation(
            prefsManager,
            messages,
            currentConversationId,
            showConversationManager,
            conversations,
            unreadConversationIds,
            isTyping,
            thinkingStatus,
            thinkingSteps,
            streamingReasoning,
            inputValue,
            pendingAttachments,
            showReferenceMentions,
            conversation.id
        )
    }

}
