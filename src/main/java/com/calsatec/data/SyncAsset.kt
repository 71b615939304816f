/*
 * Sends an asset's new name and category to the remote service as a JSON PUT on the IO dispatcher,
 * returning a Result that holds any failure instead of throwing it.
 */
package com.calsatec.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun updateAsset(
    preferences: PreferencesManager,
    remoteId: String,
    name: String,
    category: String,
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val response = UnifiedAppApi.executeAuthorized(preferences) { token ->
            Request.Builder()
                .url("${preferences.remoteContentUrl.trimEnd('/')}/api/v1/assets/$remoteId")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .put(JSONObject().put("name", name).put("category", category).toString().toRequestBody(UnifiedAppApi.jsonType))
                .build()
        }
        // Any status outside 2xx throws, with the body passed to apiError and a fallback message
        // naming the status; runCatching turns that into a failed Result.
        if (response.first !in 200..299) {
            throw IllegalStateException(apiError(response.second, "素材信息同步失败 HTTP ${response.first}").toString())
        }
    }
}
