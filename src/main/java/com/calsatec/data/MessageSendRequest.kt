/*
 * Builds the authenticated POST request that sends a message to one conversation, as a function
 * from an access token to a request.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 用访问令牌构建向会话发送消息的请求。 */
internal class MessageSendRequest(
    private val preferences: PreferencesManager,
    private val conversationId: String,
    private val requestId: String,
    private val sendBody: JSONObject
) : (String) -> Request {
    /**
     * The Idempotency-Key depends only on requestId, so rebuilding with a refreshed token keeps
     * the same key; requestId abc gives android-chat-abc.
     */
    override fun invoke(token: String): Request {
        return Request.Builder()
            .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/conversations/$conversationId/messages")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Idempotency-Key", "android-chat-$requestId")
            .post(sendBody.toString().toRequestBody(UnifiedAppApi.jsonType))
            .build()
    }
}
