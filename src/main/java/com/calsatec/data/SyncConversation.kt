/*
 * Sends a conversation's title, model and system prompt to the remote service as a JSON PUT on the
 * IO dispatcher, returning success or the failure as a Result.
 */
package com.calsatec.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun updateConversation(
    preferences: PreferencesManager,
    conversationId: String,
    title: String,
    modelId: String,
    systemPrompt: String,
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // A blank title is sent as an empty string and a blank modelId as JSON null. The system
        // prompt is sent unchanged even when blank, so it can be cleared.
        val payload = JSONObject()
            .put("title", title.ifBlank { "" })
            .put("model_id", modelId.ifBlank { JSONObject.NULL })
            .put("system_prompt", systemPrompt)
        val response = UnifiedAppApi.executeAuthorized(preferences) { token ->
            Request.Builder()
                .url("${preferences.remoteContentUrl.trimEnd('/')}/api/v1/conversations/$conversationId")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .put(payload.toString().toRequestBody(UnifiedAppApi.jsonType))
                .build()
        }
        // Non-2xx statuses throw using the response body and a fallback message with the status
        // code.
        if (response.first !in 200..299) {
            throw IllegalStateException(apiError(response.second, "对话信息同步失败 HTTP ${response.first}").toString())
        }
    }
}
