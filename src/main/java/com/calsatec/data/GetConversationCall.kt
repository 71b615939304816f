/*
 * Loads one full conversation from the backend. A blank id, a non-2xx status or a reply that
 * parseRemoteConversation cannot read yields a failed Result.
 */
package com.calsatec.data

import org.json.JSONObject

internal class GetConversationCall(
    private val conversationId: String,
    private val preferences: PreferencesManager,
) {
    suspend operator fun invoke(): Result<UnifiedAppApi.RemoteConversation> = runCatching {
        require(conversationId.isNotBlank()) { "" }
        val (code, text) = UnifiedAppApi.executeAuthorized(preferences, request = GetConversationRequestBuilder(preferences, conversationId))
        if (code !in 200..299) error(apiError(text, "读取完整对话失败 HTTP $code"))
        UnifiedAppApi.parseRemoteConversation(JSONObject(text)) ?: error("")
    }
}
