/*
 * Posts a confirm, cancel or retry action for one tool call in a conversation on the IO
 * dispatcher. The action becomes the last URL path segment, and the caller's idempotency key is
 * sent as a header.
 */
package com.calsatec.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun updateChatToolCall(
    preferences: PreferencesManager,
    conversationId: String,
    toolCallId: String,
    action: String,
    idempotencyKey: String,
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // Any other action fails the Result here, before a token is fetched or a request is built.
        require(action in setOf("confirm", "cancel", "retry")) { "" }
        val response = UnifiedAppApi.executeAuthorized(preferences) { token ->
            Request.Builder()
                .url("${preferences.remoteContentUrl.trimEnd('/')}/api/v1/conversations/$conversationId/tool-calls/$toolCallId/$action")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .header("Idempotency-Key", idempotencyKey)
                .post("{}".toRequestBody(UnifiedAppApi.jsonType))
                .build()
        }
        // Cancel gets its own fallback error message, while confirm and retry share the other one.
        if (response.first !in 200..299) {
            throw IllegalStateException(
                apiError(
                    response.second,
                    if (action == "cancel") "取消生成失败" else "提交生成失败",
                ).toString(),
            )
        }
    }
}
