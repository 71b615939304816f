/*
 * Builds the authenticated POST request that creates a conversation, as a function from an access
 * token to a request so the caller can supply the token.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 用访问令牌构建创建会话的请求。 */
internal class ConversationCreateRequest(
    private val preferences: PreferencesManager,
    private val createBody: JSONObject
) : (String) -> Request {
    /**
     * The same createBody is serialised on each call, so rebuilding with a fresh token sends
     * identical JSON.
     */
    override fun invoke(token: String): Request {
        return Request.Builder()
            .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/conversations")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(createBody.toString().toRequestBody(UnifiedAppApi.jsonType))
            .build()
    }
}
