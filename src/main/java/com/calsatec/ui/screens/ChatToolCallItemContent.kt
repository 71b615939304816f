/*
 * Renders one standalone tool-call row in a lazy list. It takes the item at the given index as a
 * ChatGenerationToolCall and draws it as a generation card. Confirm and cancel actions are built
 * for the call on each composition. They share the submitting-card map, coroutine scope, retry
 * keys, preferences and conversation list state with the message rows.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatGenerationToolCall
import kotlinx.coroutines.CoroutineScope

internal class ChatToolCallItemContent(
    private val items: List<ChatVisualItem>,
    private val submittingCards: SnapshotStateMap<String, Boolean>,
    private val currentConversation: ChatConversation?,
    private val scope: CoroutineScope,
    private val retryKeys: MutableMap<String, String>,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val conversations: MutableState<List<ChatConversation>>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // This cast throws ClassCastException if the item at this index is not a tool call.
        val call = items[index] as ChatGenerationToolCall
        // The card is in its submitting state only when the map holds true for this call id. A
        // missing entry counts as not submitting.
        ChatGenerationToolCard(
            call = call,
            isSubmitting = submittingCards[call.id] == true,
            confirmAction = ConfirmChatGeneration(
                call,
                currentConversation,
                submittingCards,
                scope,
                retryKeys,
                prefsManager,
                context,
                conversations
            ),
            dismissAction = CancelChatGeneration(
                call,
                currentConversation,
                scope,
                prefsManager,
                context,
                conversations
            )
        )
    }
}
