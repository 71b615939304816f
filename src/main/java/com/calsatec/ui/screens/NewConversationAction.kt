/*
 * Prepares the new-conversation dialog by seeding its name field with a numbered default, hiding
 * the conversation manager and showing the dialog.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ChatConversation

internal class NewConversationAction(
    private val conversations: MutableState<List<ChatConversation>>,
    private val newConversationName: MutableState<String>,
    private val showConversationManager: MutableState<Boolean>,
    private val showNewConversationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The number is the current list size plus one, so with three conversations the default
        // ends in 4; it is not checked against existing names.
        newConversationName.value = "新对话 ${conversations.value.size + 1}"
        showConversationManager.value = false
        showNewConversationDialog.value = true
    }
}
