/*
 * Builds a task's cancel request from the bearer token it is given.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class CancelTaskRequestBuilder(
    private val preferences: PreferencesManager,
    private val id: String,
) : (String) -> Request {
    override fun invoke(token: String): Request = Request.Builder()
        .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/tasks/$id/cancel")
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")
        .post("{}".toRequestBody(UnifiedAppApi.jsonType))
        .build()
}
