/*
 * Looks up a task created by submitVideoResult: it strips the task-id prefix, sends an authorized
 * GET to the tasks endpoint, and parses the JSON body into a TaskState. Any failure is returned as
 * a failed Result.
 */
package com.calsatec.data

import okhttp3.Request
import org.json.JSONObject

internal suspend fun taskStatusResult(taskId: String, preferences: PreferencesManager): Result<UnifiedAppApi.TaskState> =
    runCatching {
        val normalizedId = taskId.removePrefix("huiyu-task:")
        require(normalizedId.isNotBlank()) { "" }
        val (code, body) = UnifiedAppApi.executeAuthorized(preferences, UnifiedAppApi.taskStatusClient) { token ->
            Request.Builder()
                .url("${preferences.remoteContentUrl.trimEnd(*charArrayOf())}/api/v1/tasks/$normalizedId")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .get()
                .build()
        }
        // A non-2xx status throws with the numeric code, so callers can handle specific codes
        // separately.
        if (code !in 200..299) throw UnifiedAppApi.TaskLookupException(code, body.apiError("$code"))
        UnifiedAppApi.parseTask(JSONObject(body))
    }
