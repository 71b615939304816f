/*
 * Posts a recharge order for a clamped amount and parses the reply; any exception or non-2xx
 * status becomes a failed Result.
 */
package com.calsatec.data

import org.json.JSONObject

internal suspend fun createRechargeOrderAction(
    amountFen: Int,
    preferences: PreferencesManager,
    epayPayType: String
): Result<RechargeOrder> {
    return runCatching {
        // For example, 50 becomes 100 and 1_000_000 becomes 999_900; parsing is also given this
        // clamped value.
        val safeAmount = amountFen.coerceIn(100, 999_900)
        val (status, text) = UnifiedAppApi.executeAuthorized(
            preferences,
            request = RechargeOrderRequestBuilder(preferences, safeAmount, epayPayType)
        )
        check(status in 200..299) { apiError(text, "" + status) }
        UnifiedAppApi.parseRechargeOrder(JSONObject(text), safeAmount)
    }
}
