/*
 * Binds one tool call and its surrounding screen state into a no-argument confirm callback. When
 * invoked, it passes the conversation, the submittingCards map, scope, retryKeys, preferences,
 * context and conversation-list state to confirmChatGeneration.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatGenerationToolCall

import kotlinx.coroutines.CoroutineScope

internal class ConfirmChatGeneration(
    private val call: ChatGenerationToolCall,
    private val currentConversation: ChatConversation?,
    private val submittingCards: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val retryKeys: Map<String, String>,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val conversations: MutableState<List<ChatConversation>>
) : () -> Unit {
    override fun invoke() {
        // submittingCards is a SnapshotStateMap, so writes to it trigger recomposition of its
        // readers. retryKeys is captured as a read-only Map when the object is built. The tool
        // call goes last.
        confirmChatGeneration(
            currentConversation,
            submittingCards,
            scope,
            retryKeys,
            prefsManager,
            context,
            conversations,
            call
        )
    }
}
