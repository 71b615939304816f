package com.calsatec.ui.screens

import com.calsatec.model.ChatConversation

// Stable list key for a conversation item.
private object ChatConversationIdSelector : Function1<ChatConversation, Any> {
    /**
     * Keyed by id, so item state follows its conversation when new ones are prepended.
     */
    override fun invoke(it: ChatConversation): Any = it.id
}
