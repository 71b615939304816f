/*
 * Builds the authorized GET for the recharge orders list from a bearer token, for use wherever a
 * (String) -> Request function is expected.
 */
package com.calsatec.data

import okhttp3.Request

internal class RechargeOrdersRequest(
    private val preferences: PreferencesManager,
) : (String) -> Request {
    override fun invoke(token: String): Request =
        Request.Builder()
            .url("${preferences.remoteContentUrl.trimEnd('/')}/api/v1/recharge/orders")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
}
