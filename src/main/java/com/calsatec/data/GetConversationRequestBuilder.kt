/*
 * Builds an authorized GET for a single conversation by id and asks for a JSON reply.
 */
package com.calsatec.data

import okhttp3.Request

internal class GetConversationRequestBuilder(
    private val preferences: PreferencesManager,
    private val conversationId: String,
) : (String) -> Request {
    /**
     * A fresh request is built per token, so a caller can rebuild it after a token refresh.
     */
    override fun invoke(token: String): Request =
        Request.Builder()
            .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/conversations/$conversationId")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
}
