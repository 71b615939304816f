/*
 * Sends the conversation's server id, name and system prompt to UnifiedAppApi together with the
 * target API config's id.
 */
package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.model.ApiConfig
import com.calsatec.model.ChatConversation

suspend fun updateServerConversation(
    prefsManager: PreferencesManager,
    serverConversation: ChatConversation,
    targetApi: ApiConfig
) {
    // Only the API id comes from targetApi; every other value is taken unchanged from the
    // conversation, and any return value is ignored.
    UnifiedAppApi.updateConversation(
        prefsManager,
        serverConversation.serverConversationId,
        serverConversation.name,
        targetApi.id,
        serverConversation.systemPrompt
    )
}
