/*
 * Builds the authorized GET for the task history and implements (String) -> Request, so it can be
 * passed wherever a token-to-request function is expected.
 */
package com.calsatec.data

import okhttp3.Request

internal class ListTasksRequest(
    private val preferences: PreferencesManager,
    private val websiteHistory: Boolean
) : (String) -> Request {

    override fun invoke(token: String): Request {
        // true selects the web_history scope and false selects app_history.
        val scope = if (websiteHistory) "web_history" else "app_history"
        return Request.Builder()
            .url(
                preferences.remoteContentUrl.trimEnd(*charArrayOf()) +
                    "/api/v1/tasks?scope=$scope"
            )
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
    }
}
