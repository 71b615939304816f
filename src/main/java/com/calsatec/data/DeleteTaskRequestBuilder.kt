/*
 * Builds the authorized DELETE request for one task from a bearer token.
 */
package com.calsatec.data

import okhttp3.Request

internal class DeleteTaskRequestBuilder(
    private val preferences: PreferencesManager,
    private val id: String
) : (String) -> Request {
    /**
     * deleteTaskAction passes the id with its prefix already removed, so it goes into the path as
     * given.
     */
    override fun invoke(token: String): Request {
        return Request.Builder()
            .url("${preferences.getRemoteContentUrl().trimEnd(*charArrayOf())}/api/v1/tasks/$id")
            .header("Authorization", "Bearer $token").delete().build()
    }
}
