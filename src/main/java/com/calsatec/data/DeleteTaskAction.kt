package com.calsatec.data

internal suspend fun deleteTaskAction(
    taskId: String,
    preferences: PreferencesManager
): Result<Unit> {
    return runCatching {
        // Ids that are not remote tasks have nothing to delete on the server.
        if (UnifiedAppApi.isTask(taskId)) {
            val id = taskId.removePrefix("huiyu-task:")
            val (status, text) = UnifiedAppApi.executeAuthorized(
                preferences,
                request = DeleteTaskRequestBuilder(preferences, id)
            )
            check(status in 200..299 || status == 404) { apiError(text, "" + status) }
        }
    }
}
