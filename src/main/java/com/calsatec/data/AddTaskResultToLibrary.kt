/*
 * Sends the task-to-asset request and returns the reply parsed by UnifiedAppApi.parseRemoteAsset,
 * or a failure.
 */
package com.calsatec.data

import org.json.JSONObject

internal suspend fun addTaskResultToLibrary(
    preferences: PreferencesManager,
    taskId: String,
    name: String,
    category: String,
): Result<UnifiedAppApi.RemoteAsset> {
    return runCatching {
        val (status, text) = UnifiedAppApi.executeAuthorized(
            preferences = preferences,
            request = AddTaskResultRequestBuilder(preferences, taskId, name, category),
        )
        // Non-2xx raises an error carrying the status, which runCatching returns as a failure.
        if (status !in 200..299) error(text.apiError("生成素材同步失败 HTTP $status"))
        UnifiedAppApi.parseRemoteAsset(JSONObject(text))
    }
}
