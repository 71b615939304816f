/*
 * Wraps the chat screen's state holders in a no-argument callback that runs createConversation
 * with them. The holders are passed as references, not as values, so anything createConversation
 * writes goes into the same state the screen observes. The name is not fixed when the action is
 * built. It is read from newConversationName on each call, so the text typed last is used.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation

internal class CreateConversationAction(
    private val newConversationName: MutableState<String>,
    private val prefsManager: PreferencesManager,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val currentConversationId: MutableState<String>,
    private val conversations: MutableState<List<ChatConversation>>,
    private val isTyping: MutableState<Boolean>,
    private val thinkingStatus: MutableState<String>,
    private val thinkingSteps: MutableState<List<String>>,
    private val streamingReasoning: MutableState<String>,
    private val inputValue: MutableState<TextFieldValue>,
    private val pendingAttachments: MutableState<List<UiChatAttachment>>,
    private val showReferenceMentions: MutableState<Boolean>,
    private val showNewConversationDialog: MutableState<Boolean>,
    private val showConversationManager: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        createConversation(
            prefsManager = prefsManager,
            messages = messages,
            currentConversationId = currentConversationId,
            conversations = conversations,
            isTyping = isTyping,
            thinkingStatus = thinkingStatus,
            thinkingSteps = thinkingSteps,
            streamingReasoning = streamingReasoning,
            inputValue = inputValue,
            pendingAttachments = pendingAttachments,
            showReferenceMentions = showReferenceMentions,
            showNewConversationDialog = showNewConversationDialog,
            showConversationManager = showConversationManager,
            name = newConversationName.value
        )
    }
}
