/*
 * Fetches a conversation's export files and maps each JSON item to a ChatExportFile, failing on
 * any HTTP or parsing error.
 */
package com.calsatec.data

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun chatExportFiles(
    preferences: PreferencesManager,
    conversationId: String,
): Result<List<UnifiedAppApi.ChatExportFile>> {
    return runCatching {
        val (status, text) = UnifiedAppApi.executeAuthorized(
            preferences = preferences,
            request = ChatExportFilesRequestBuilder(preferences, conversationId),
        )
        if (status !in 200..299) error(text.apiError("读取对话文件失败"))
        // A reply without an items array gives an empty list rather than a failure.
        val items = JSONObject(text).optJSONArray("items") ?: JSONArray()
        buildList {
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                // id, name and mediaType are required, and one missing fails the whole result;
                // sizeBytes falls back to 0 and generated to false.
                add(
                    UnifiedAppApi.ChatExportFile(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        mediaType = item.getString("mediaType"),
                        sizeBytes = item.optLong("sizeBytes"),
                        generated = item.optBoolean("generated"),
                    )
                )
            }
        }
    }
}
