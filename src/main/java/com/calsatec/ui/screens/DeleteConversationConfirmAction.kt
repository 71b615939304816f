/*
 * A no-argument callback bound to one conversation that runs removeConversation with the screen's
 * context, coroutine scope, preferences and shared state. The state holders are references, so
 * removeConversation sees their values at the moment the deletion is confirmed. deleteConversation
 * is passed along, so the call can reach the same pending-deletion state that
 * ClearDeleteConversationAction resets.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import kotlinx.coroutines.CoroutineScope

internal class DeleteConversationConfirmAction(
    private val conversation: ChatConversation,
    private val context: Context,
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val isTyping: MutableState<Boolean>,
    private val currentConversationId: MutableState<String>,
    private val conversations: MutableState<List<ChatConversation>>,
    private val inputValue: MutableState<TextFieldValue>,
    private val pendingAttachments: MutableState<List<UiChatAttachment>>,
    private val deleteConversation: MutableState<ChatConversation?>,
) : () -> Unit {
    override fun invoke() {
        removeConversation(
            context = context,
            scope = scope,
            prefsManager = prefsManager,
            messages = messages,
            isTyping = isTyping,
            currentConversationId = currentConversationId,
            conversations = conversations,
            inputValue = inputValue,
            pendingAttachments = pendingAttachments,
            deleteConversation = deleteConversation,
            conversation = conversation
        )
    }
}
