/*
 * POSTs a name and category to a task's asset endpoint, building the request from the bearer token
 * it is given.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class AddTaskResultRequestBuilder(
    private val preferences: PreferencesManager,
    private val taskId: String,
    private val name: String,
    private val category: String,
) : (String) -> Request {
    override fun invoke(token: String): Request = Request.Builder()
        .url(preferences.remoteContentUrl.trimEnd('/') + "/api/v1/tasks/$taskId/asset")
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")
        .post(
            JSONObject()
                .put("name", name)
                .put("category", category)
                .toString()
                .toRequestBody(UnifiedAppApi.jsonType)
        )
        .build()
}
