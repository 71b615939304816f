/*
 * Finds one recharge order by id by fetching the wallet's recharge-order list with an authorized
 * GET and scanning it for the match. The matching row is parsed into a RechargeOrder, and any
 * failure is returned inside the Result.
 */
package com.calsatec.data

import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** 确认充值订单当前状态。 */
suspend fun rechargeOrderStatus(preferences: PreferencesManager, orderId: String): Result<RechargeOrder> = runCatching {
    val response = UnifiedAppApi.executeAuthorized(preferences) { token ->
        Request.Builder().url(preferences.remoteContentUrl.trimEnd('/') + "/api/v1/wallet/recharge-orders?limit=50").header("Authorization", "Bearer $token").get().build()
    }
    // The response is a status-code and body pair, and any non-2xx status becomes a failure built
    // by apiError.
    if (response.first !in 200..299) error(apiError(response.second, response.first.toString()))
    // A body without "items" counts as an empty list, so the lookup ends in the not-found error.
    val rows = JSONObject(response.second).optJSONArray("items") ?: JSONArray()
    for (index in 0 until rows.length()) {
        val row = rows.optJSONObject(index) ?: continue
        // Only up to 50 orders are requested, so an order outside that page is reported as
        // missing.
        if (row.optString("id") == orderId) return@runCatching UnifiedAppApi.parseRechargeOrder(row)
    }
    error("充值订单不存在")
}
