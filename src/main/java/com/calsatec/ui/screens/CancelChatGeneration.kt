/*
 * Captures one tool call together with the conversation, coroutine scope, preferences manager,
 * context and conversation-list state, so that a no-argument callback can cancel that call's
 * generation later. Invoking it forwards all of these to cancelChatGeneration.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatGenerationToolCall

import kotlinx.coroutines.CoroutineScope

internal class CancelChatGeneration(
    private val call: ChatGenerationToolCall,
    private val currentConversation: ChatConversation?,
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val conversations: MutableState<List<ChatConversation>>
) : () -> Unit {
    override fun invoke() {
        // The conversation may be null here and is passed through unchanged; the helper takes its
        // arguments in a different order from the constructor, with the tool call last.
        cancelChatGeneration(
            currentConversation,
            scope,
            prefsManager,
            context,
            conversations,
            call
        )
    }
}
