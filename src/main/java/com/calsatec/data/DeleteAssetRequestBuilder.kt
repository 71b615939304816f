/*
 * Builds the authorized DELETE request for one asset from a bearer token.
 */
package com.calsatec.data

import okhttp3.Request

internal class DeleteAssetRequestBuilder(
    private val preferences: PreferencesManager,
    private val remoteId: String
) : (String) -> Request {
    /**
     * Trailing slashes are trimmed from the base URL so the joined path has no double slash; the
     * id is appended as given.
     */
    override fun invoke(token: String): Request {
        return Request.Builder()
            .url("${preferences.getRemoteContentUrl().trimEnd('/')}/api/v1/assets/$remoteId")
            .header("Authorization", "Bearer $token").delete().build()
    }
}
