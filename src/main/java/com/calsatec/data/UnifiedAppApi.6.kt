package com.calsatec.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONObject

object UnifiedAppApi {
    /**
     * The blocking network calls run on the IO dispatcher so callers may use the main thread.
     */
    suspend fun cancelTask(preferences: PreferencesManager, taskId: String): Boolean = withContext(Dispatchers.IO) { cancelTaskIo(taskId, preferences) }
    suspend fun deleteTask(preferences: PreferencesManager, taskId: String): Result<Unit> = withContext(Dispatchers.IO) { deleteTaskIo(taskId, preferences) }

    /**
     * Throws when the session cannot be made valid rather than returning an empty token.
     */
    suspend fun accessToken(preferences: PreferencesManager): String = AppAccountApi.ensureValid(preferences).getOrThrow().accessToken

    suspend fun creditLedger(preferences: PreferencesManager): Result<JSONObject> {
        val response = accountRequest(preferences, "/api/v1/credits/ledger")
        // On success with a "billing" object, BillingDisplay is reconfigured from
        // billingDisplayMode as a side effect. A failed request leaves it untouched, and the
        // result is returned unchanged.
        return response.also { result -> result.getOrNull()?.optJSONObject("billing")?.let { BillingDisplay.configure(it.optString("billingDisplayMode")) } }
    }

    suspend fun accountRequest(preferences: PreferencesManager, path: String, method: String = "GET", body: JSONObject? = null, upload: RequestBody? = null): Result<JSONObject> = withContext(Dispatchers.IO) {
        accountRequestIo(preferences, path, method, upload, body)
    }

    suspend fun rechargeConfig(preferences: PreferencesManager): Result<RechargeConfig> = withContext(Dispatchers.IO) { rechargeConfigIo(preferences) }

    suspend fun createRechargeOrder(preferences: PreferencesManager, amountFen: Int, epayPayType: String): Result<RechargeOrder> = withContext(Dispatchers.IO) { createRechargeOrderIo(amountFen, preferences, epayPayType) }

    suspend fun rechargeOrderStatus(preferences: PreferencesManager, orderId: String): Result<RechargeOrder> = withContext(Dispatchers.IO) { rechargeOrderStatusIo(preferences, orderId) }

    /**
     * Each field reads its primary key, then the alternate one. Amount prefers amountCents, then
     * amountFen, then fallbackAmountFen. For example {"amountFen":500} with fallback 100 gives
     * 500.
     */
    private fun parseRechargeOrder(item: JSONObject, fallbackAmountFen: Int = 0): RechargeOrder = RechargeOrder(
        id = item.optString("id").ifBlank { item.optString("orderId") },
        provider = item.optString("provider", "alipay"),
        amountFen = item.optInt("amountCents", item.optInt("amountFen", fallbackAmountFen)),
        credits = item.optDouble("credits", 0.0),
        status = item.optString("status", "pending"),
        orderString = item.optString("orderString"),
        payUrl = item.optString("checkoutUrl").ifBlank { item.optString("payUrl") },
        createdAtMillis = item.optLong("createdAtMillis", item.optLong("createdAt", 0L)),
        paidAtMillis = item.optLong("paidAtMillis", item.optLong("paidAt", 0L))
    )

    /**
     * Returns the first value above zero, or 0 if none is. For example (0, -3, 50, 80) gives 50.
     */
    private fun firstPositiveInt(vararg values: Int): Int = values.firstOrNull { it > 0 } ?: 0

    /**
     * A non-2xx reply throws with the server's error text. A 2xx reply without an id fails the
     * require check.
     */
    private suspend fun submitTask(preferences: PreferencesManager, body: JSONObject, idempotencyKey: String): TaskState {
        val (code, responseText) = executeAuthorized(preferences) { token -> taskRequest("/api/v1/tasks", "POST", token, body, idempotencyKey) }
        if (code !in 200..299) throw IllegalStateException(apiError(responseText, "任务提交失败 HTTP $code").toString())
        return parseTask(JSONObject(responseText)).also { require(it.id.isNotBlank()) { "服务器未返回任务 ID" } }
    }

    /**
     * Status is lowercased so checks are case-insensitive. Missing fields become empty strings,
     * and chargedCredits becomes 0.0.
     */
    private fun parseTask(json: JSONObject): TaskState {
        val resultUrl = extractVideoResultUrl(json)
        return TaskState(
            id = json.optString("id").trim(),
            status = json.optString("status").lowercase(),
            resultUrl = resultUrl,
            resultText = json.optString("resultText").trim(),
            errorMessage = json.optString("errorMessage").trim(),
            modelDisplayName = json.optString("modelDisplayName").trim(),
            chargedCredits = json.optDouble("chargedCredits", 0.0),
            submissionStage = json.optString("submissionStage").trim(),
            warning = json.optJSONObject("resultInfo")?.optString("warning").orEmpty()
        )
    }
}
