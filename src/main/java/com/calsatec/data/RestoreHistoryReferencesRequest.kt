/*
 * Builds an authorized GET request for one task by its id, taking the bearer token in the same
 * token-to-request shape as the builders passed to UnifiedAppApi.executeAuthorized.
 */
package com.calsatec.data

import okhttp3.Request

internal class RestoreHistoryReferencesRequest(
    private val preferences: PreferencesManager,
    private val id: String,
) : (String) -> Request {
    override fun invoke(token: String): Request = Request.Builder()
        .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/tasks/$id")
        .header("Authorization", "Bearer $token")
        .get()
        .build()
}
