/*
 * Builds the authorized JSON POST that creates a recharge order through the epay provider.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class RechargeOrderRequestBuilder(
    private val preferences: PreferencesManager,
    private val safeAmount: Int,
    private val epayPayType: String
) : (String) -> Request {
    /**
     * Asks for a JSON reply, which createRechargeOrderAction parses with JSONObject.
     */
    override fun invoke(token: String): Request {
        val builder = Request.Builder()
            .url("${preferences.getRemoteContentUrl().trimEnd(*charArrayOf())}/api/v1/recharge/orders")
            .header("Authorization", "Bearer $token").header("Accept", "application/json")
        // The plan id embeds the amount, so 500 fen gives "alipay-500"; the payment mode is always
        // "page" and the pay type is passed through.
        val body = JSONObject()
            .put("plan_id", "alipay-$safeAmount").put("payment_mode", "page")
            .put("provider", "epay").put("epay_pay_type", epayPayType)
            .toString()
            .toRequestBody(UnifiedAppApi.jsonType)
        return builder.post(body).build()
    }
}
