/*
 * Callback that clears the conversation pending deletion by resetting the shared Compose state to
 * null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ChatConversation

internal class ClearDeleteConversationAction(
    private val deleteConversation: MutableState<ChatConversation?>,
) : () -> Unit {
    override fun invoke() {
        deleteConversation.value = null
    }
}
