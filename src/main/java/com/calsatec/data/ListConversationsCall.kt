/*
 * Reads the user's conversation list with an authorized GET. Each item that
 * UnifiedAppApi.parseRemoteConversation accepts is kept, and failures come back as a failed
 * Result.
 */
package com.calsatec.data

import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun listConversationsCall(
    preferences: PreferencesManager
): Result<List<UnifiedAppApi.RemoteConversation>> = runCatching {
    val response = UnifiedAppApi.executeAuthorized(preferences) { token ->
        Request.Builder()
            .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/conversations")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
    }
    if (response.first !in 200..299) {
        // "对话列表读取失败 HTTP" plus the status code is passed to apiError as its fallback text.
        throw IllegalStateException(apiError(response.second, "对话列表读取失败 HTTP ${response.first}"))
    }
    val items = JSONObject(response.second).optJSONArray("items") ?: JSONArray()
    buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // When the parser returns null, the item is dropped without any error.
            UnifiedAppApi.parseRemoteConversation(item)?.let(::add)
        }
    }
}
