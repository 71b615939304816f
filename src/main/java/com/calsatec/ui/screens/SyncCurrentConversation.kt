/*
 * Suspending refresh of one conversation's history through ChatHistorySync, keyed by its
 * serverConversationId.
 */
package com.calsatec.ui.screens

import com.calsatec.data.ChatHistorySync
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation

internal suspend fun syncCurrentConversation(
    prefsManager: PreferencesManager,
    currentConversation: ChatConversation,
) {
    // Any throwable from the refresh is caught and dropped, so a failed sync reports nothing to
    // the caller.
    runCatching {
        ChatHistorySync.refresh(
            prefsManager,
            currentConversation.serverConversationId
        )
    }
}
