/*
 * Fetches the user's remote assets with an authorized request and turns the JSON "items" array
 * into RemoteAsset values, so any failure comes back as a failed Result instead of being thrown.
 */
package com.calsatec.data

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun listAssetsCall(
    preferences: PreferencesManager
): Result<List<UnifiedAppApi.RemoteAsset>> = runCatching {
    val response = UnifiedAppApi.executeAuthorized(preferences) {
        ListAssetsRequestBuilder(preferences).invoke(it)
    }
    // The pair's first value is checked as the HTTP status; a non-2xx status throws with a message
    // built by apiError, which runCatching turns into a failure.
    if (response.first !in 200..299) {
        throw IllegalStateException(apiError(response.second, "${response.first}"))
    }
    // If "items" is missing or is not an array, the result is an empty list.
    val items = JSONObject(response.second).optJSONArray("items") ?: JSONArray()
    buildList {
        for (index in 0 until items.length()) {
            // Entries that are not objects, or whose trimmed id is blank, are skipped.
            val item = items.optJSONObject(index) ?: continue
            val id = item.optString("id").trim()
            if (id.isBlank()) continue
            // Blank text fields get fixed fallback values, and missing numbers default to 0.
            add(
                UnifiedAppApi.RemoteAsset(
                    id = id,
                    name = item.optString("name").ifBlank { "未命名素材" },
                    category = item.optString("category").ifBlank { "默认" },
                    mediaType = item.optString("mediaType").ifBlank { "application/octet-stream" },
                    sizeBytes = item.optLong("sizeBytes", 0L),
                    sourceTaskId = item.optString("sourceTaskId"),
                    createdAtMillis = item.optLong("createdAtMillis", 0L)
                )
            )
        }
    }
}
