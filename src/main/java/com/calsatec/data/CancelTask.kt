/*
 * Returns true only when the server answers a task cancel with 2xx; other ids and any error give
 * false.
 */
package com.calsatec.data

internal suspend fun cancelTask(taskId: String, preferences: PreferencesManager): Boolean {
    if (!UnifiedAppApi.isTask(taskId)) return false
    // "huiyu-task:42" is sent as "42".
    val id = taskId.removePrefix("huiyu-task:")
    return runCatching {
        val (status, _) = UnifiedAppApi.executeAuthorized(
            preferences = preferences,
            request = CancelTaskRequestBuilder(preferences, id),
        )
        status in 200..299
    }.getOrDefault(false)
}
