/*
 * Loads the recharge configuration with an unauthenticated GET and builds a RechargeConfig from
 * the JSON reply. A non-2xx status becomes a failure whose message comes from apiError, given the
 * raw body and the status code. Entries that fail range or type checks are dropped. Missing arrays
 * give an empty list or map, and a missing enabled flag means disabled.
 */
package com.calsatec.data

import okhttp3.Request
import org.json.JSONObject

suspend fun fetchRechargeConfig(preferences: PreferencesManager): Result<RechargeConfig> = runCatching {
    val request = Request.Builder()
        .url("${preferences.remoteContentUrl.trimEnd('/')}/api/v1/credits/recharge/config")
        .header("Accept", "application/json")
        .get()
        .build()
    // The body is read inside use so the response is closed before parsing. A missing body becomes
    // "", which JSONObject rejects, so runCatching turns it into a failure.
    val (status, raw) = UnifiedAppApi.client.newCall(request).execute().use { r -> r.code to (r.body?.string().orEmpty()) }
    if (status !in 200..299) throw IllegalStateException(apiError(raw, "$status"))
    val o = JSONObject(raw)
    val amountsYuan = buildList {
        val arr = o.optJSONArray("amountsYuan")
        if (arr != null) for (i in 0 until arr.length()) {
            val y = arr.optDouble(i, 0.0)
            // Non-numeric entries read as 0.0 and are dropped. For example, 50 is kept, while 0.5
            // and 10000 are skipped.
            if (y >= 1 && y <= 9999) add(y)
        }
    }
    val bonusByAmountCents = buildMap {
        val plans = o.optJSONArray("plans")
        if (plans != null) for (i in 0 until plans.length()) {
            val p = plans.optJSONObject(i) ?: continue
            val cents = p.optInt("amountCents")
            val bonus = p.optInt("bonusAmountCents")
            // A plan with amountCents 100 and bonus 10 is kept, while 99 cents or a zero bonus is
            // skipped. A later plan with the same amountCents overwrites an earlier one.
            if (cents >= 100 && bonus > 0) put(cents, bonus)
        }
    }
    val enabled = o.optBoolean("enabled", false)
    val allowedMethods = setOf("alipay", "wxpay")
    val epayMethods = buildList {
        val arr = o.optJSONArray("epayMethods")
        if (arr != null) for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            val type = row.optString("payType")
            // Only rows whose payType is alipay or wxpay survive. Any other type, or a missing
            // one, is skipped.
            if (type !in allowedMethods) continue
            add(RechargePaymentMethod(payType = type, name = row.optString("name").ifBlank { "" }))
        }
    }
    RechargeConfig(enabled, amountsYuan, bonusByAmountCents, epayMethods)
}
