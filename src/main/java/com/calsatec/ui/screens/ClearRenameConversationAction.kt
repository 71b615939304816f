/*
 * Callback that clears the conversation pending a rename by resetting the shared Compose state to
 * null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ChatConversation

internal class ClearRenameConversationAction(
    private val renameConversation: MutableState<ChatConversation?>,
) : () -> Unit {
    override fun invoke() {
        renameConversation.value = null
    }
}
