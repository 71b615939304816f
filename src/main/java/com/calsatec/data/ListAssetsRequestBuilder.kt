/*
 * Builds an authorized GET for the asset list and asks for a JSON reply.
 */
package com.calsatec.data

import okhttp3.Request

internal class ListAssetsRequestBuilder(
    private val preferences: PreferencesManager,
) : (String) -> Request {
    override fun invoke(token: String): Request =
        Request.Builder()
            .url(preferences.remoteContentUrl.trimEnd('/') + "/api/v1/assets")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
}
