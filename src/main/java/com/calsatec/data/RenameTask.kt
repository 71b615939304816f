/*
 * Renames a task on the server with an authorized PUT whose JSON body carries the new name, and
 * returns any failure inside the Result.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun renameTask(taskId: String, preferences: PreferencesManager, name: String): Result<Unit> = runCatching {
    // Strips the "huiyu-task:" prefix so that prefixed and bare ids reach the same task; for
    // example, "huiyu-task:42" becomes "42".
    val normalizedTaskId = taskId.removePrefix("huiyu-task:")
    // A blank id fails here, before any network call is made.
    require(normalizedTaskId.isNotBlank()) { "" }
    val response = UnifiedAppApi.executeAuthorized(preferences) { token ->
        Request.Builder()
            .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/tasks/$normalizedTaskId/name")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .put(
                JSONObject()
                    .put("name", name)
                    .toString()
                    .toRequestBody(UnifiedAppApi.jsonType),
            )
            .build()
    }
    // Only the status code is checked, and the response body is ignored on success.
    if (response.first !in 200..299) {
        error(apiError(response.second, response.first.toString()))
    }
}
