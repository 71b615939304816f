/*
 * Gets a valid session, runs one request built from its access token, and returns the HTTP status
 * code with the body bytes. If the status is 401 or 403 it gets a session again and retries once;
 * the retry's result is returned whatever its status.
 */
package com.calsatec.data

import okhttp3.Request

private class ExecuteAuthorizedBytesCoroutine(
    private val preferences: PreferencesManager,
    private val request: (String) -> Request,
) {
    suspend operator fun invoke(): Pair<Int, ByteArray> {
        var session = AppAccountApi.ensureValid(preferences).getOrThrow()
        var result = execute(request, session.accessToken)
        // Rejected token: force a refresh once and retry with the new session.
        if (result.first in setOf(401, 403)) {
            // Passes the rejected token back, so a refresh still failing throws here through
            // getOrThrow instead of retrying.
            session = AppAccountApi.ensureValid(preferences, true, session.accessToken).getOrThrow()
            result = execute(request, session.accessToken)
        }
        return result
    }

    /**
     * use closes the response, and a missing body becomes an empty array so callers always get
     * bytes.
     */
    private fun execute(request: (String) -> Request, token: String): Pair<Int, ByteArray> =
        UnifiedAppApi.client.newCall(request(token)).execute().use { response ->
            response.code to (response.body?.bytes() ?: ByteArray(0))
        }
}
