/*
 * Reads a remote credit account (balance, ledger, prices) and handles paid work around it: quotes
 * for motion, image and video jobs, code redemption, and recharge orders. The wallet, ledger and
 * recharge calls first check for an app account session; if one exists they delegate to
 * UnifiedAppApi and wrap its Result in a CreditApiResult. Otherwise they, like the quote and
 * redeem calls, build credentials with auth and send an OkHttp request through execute, which
 * turns the response into a CreditApiResult. Each public call runs on Dispatchers.IO. parseWallet
 * and parseLedger also push any server billing display mode into BillingDisplay.
 */
package com.calsatec.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Every public function reports failure as a CreditApiResult with null data, an error code (often
 * empty) and a message, so callers check the data field rather than catching.
 */
object RemoteCredits {
    /**
     * Media type for every JSON POST body built below.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * One shared client for all calls, so OkHttp can reuse its connection pool; connects give up
     * after 20 seconds and reads or writes after 30.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The session path parses the UnifiedAppApi credit ledger response with parseWallet, so that
     * response has to carry the wallet fields at its top level; missing fields become zero or
     * empty.
     */
    suspend fun wallet(preferences: PreferencesManager): CreditApiResult<CreditWallet> = withContext(Dispatchers.IO) {
        if (preferences.getAppAccountSession() != null) {
            return@withContext UnifiedAppApi.creditLedger(preferences).fold(
                onSuccess = { ledger -> CreditApiResult(parseWallet(ledger), "", "") },
                onFailure = { CreditApiResult(null, "", it.message ?: "积分服务连接失败") }
            )
        }
        // A null auth yields the code "license_unavailable", which lets callers tell missing
        // credentials apart from network failures, whose code is empty.
        val auth = auth(preferences)
            ?: return@withContext CreditApiResult(null, "license_unavailable", "授权凭证不可用，请联网刷新授权")
        // This GET sends the receipt and device id as headers, while the quote and redeem calls
        // put them in the JSON body instead.
        val request = Request.Builder()
            .url("${auth.baseUrl}/api/v1/credits/me")
            .get()
            .header("Accept", "application/json")
            .header("X-Huiyu-License", auth.receipt)
            .header("X-Huiyu-Device", auth.deviceId)
            .build()
        execute(request) { json -> parseWallet(json) }
    }

    /**
     * The limit is clamped to 1..100 on both paths, so 0 becomes 1 and 500 becomes 100. With a
     * session the whole ledger is fetched and cut locally with take; otherwise the clamped value
     * goes to the server as a query parameter.
     */
    suspend fun ledger(preferences: PreferencesManager, limit: Int = 50): CreditApiResult<List<CreditLedgerEntry>> = withContext(Dispatchers.IO) {
        if (preferences.getAppAccountSession() != null) {
            return@withContext UnifiedAppApi.creditLedger(preferences).fold(
                onSuccess = { ledger -> CreditApiResult(parseLedger(ledger).take(limit.coerceIn(1, 100)), "", "") },
                onFailure = { CreditApiResult(null, "", it.message ?: "积分明细读取失败") }
            )
        }
        val auth = auth(preferences)
            ?: return@withContext CreditApiResult(null, "license_unavailable", "授权凭证不可用，请联网刷新授权")
        val safeLimit = limit.coerceIn(1, 100)
        val request = Request.Builder()
            .url("${auth.baseUrl}/api/v1/credits/ledger?limit=$safeLimit")
            .get()
            .header("Accept", "application/json")
            .header("X-Huiyu-License", auth.receipt)
            .header("X-Huiyu-Device", auth.deviceId)
            .build()
        execute(request) { json -> parseLedger(json) }
    }

    /**
     * There is no session branch here, so a quote always needs license credentials. Missing
     * response fields fall back to the request values, prices default to 0.0 and billableSeconds
     * to 0.
     */
    suspend fun quote(preferences: PreferencesManager, workflowKey: String, resolution: Int, sourceDurationMs: Long): CreditApiResult<MotionCreditQuote> = withContext(Dispatchers.IO) {
        val auth = auth(preferences)
            ?: return@withContext CreditApiResult(null, "license_unavailable", "授权凭证不可用，请联网刷新授权")
        val body = JSONObject()
            .put("licenseReceipt", auth.receipt)
            .put("deviceId", auth.deviceId)
            .put("workflowKey", workflowKey)
            .put("resolution", resolution)
            .put("sourceDurationMs", sourceDurationMs)
        val request = Request.Builder()
            .url("${auth.baseUrl}/api/v1/motion-relay/quote")
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
            .build()
        execute(request) { json ->
            MotionCreditQuote(
                workflowKey = json.optString("workflowKey", workflowKey),
                resolution = json.optInt("resolution", resolution),
                sourceDurationMs = json.optLong("sourceDurationMs", sourceDurationMs),
                billableSeconds = json.optInt("billableSeconds"),
                creditsPerTenSeconds = json.optDouble("creditsPerTenSeconds", 0.0),
                requiredCredits = json.optDouble("requiredCredits", 0.0),
                balanceCredits = json.optDouble("balanceCredits", 0.0)
            )
        }
    }

    /**
     * imageCount is clamped to 1..8 before it is sent, so a request for 12 images is quoted as 8.
     */
    suspend fun imageQuote(
        preferences: PreferencesManager,
        modelKey: String = "default",
        resolution: Int,
        imageCount: Int = 1
    ): CreditApiResult<ImageCreditQuote> = withContext(Dispatchers.IO) {
        val auth = auth(preferences)
            ?: return@withContext CreditApiResult(null, "license_unavailable", "授权凭证不可用，请联网刷新授权")
        val body = JSONObject()
            .put("licenseReceipt", auth.receipt)
            .put("deviceId", auth.deviceId)
            .put("modelKey", modelKey)
            .put("resolution", resolution)
            .put("imageCount", imageCount.coerceIn(1, 8))
        val request = Request.Builder()
            .url("${auth.baseUrl}/api/v1/image-relay/quote")
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
            .build()
        execute(request) { json ->
            ImageCreditQuote(
                modelKey = json.optString("modelKey", modelKey),
                resolution = json.optInt("resolution", resolution),
                imageCount = json.optInt("imageCount", imageCount),
                unitCredits = json.optDouble("unitCredits", 0.0),
                requiredCredits = json.optDouble("requiredCredits", 0.0),
                balanceCredits = json.optDouble("balanceCredits", 0.0)
            )
        }
    }

    /**
     * The resolution is sent in upper case, so "720p" goes out as "720P". Duration is clamped to
     * 1..60 seconds and generationCount to 1..4, so 90 seconds with 6 generations is quoted as 60
     * seconds with 4.
     */
    suspend fun videoQuote(
        preferences: PreferencesManager,
        modelKey: String,
        resolution: String,
        durationSeconds: Int,
        generationCount: Int = 1
    ): CreditApiResult<VideoCreditQuote> = withContext(Dispatchers.IO) {
        val auth = auth(preferences)
            ?: return@withContext CreditApiResult(null, "license_unavailable", "授权凭证不可用，请联网刷新授权")
        val body = JSONObject()
            .put("licenseReceipt", auth.receipt)
            .put("deviceId", auth.deviceId)
            .put("modelKey", modelKey)
            .put("resolution", resolution.uppercase())
            .put("durationSeconds", durationSeconds.coerceIn(1, 60))
            .put("generationCount", generationCount.coerceIn(1, 4))
        val request = Request.Builder()
            .url("${auth.baseUrl}/api/v1/video-relay/quote")
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
            .build()
        execute(request) { json ->
            VideoCreditQuote(
                modelKey = json.optString("modelKey", modelKey),
                resolution = json.optString("resolution", resolution.uppercase()),
                durationSeconds = json.optInt("durationSeconds", durationSeconds),
                generationCount = json.optInt("generationCount", generationCount),
                creditsPerSecond = json.optDouble("creditsPerSecond", 0.0),
                requiredCredits = json.optDouble("requiredCredits", 0.0),
                balanceCredits = json.optDouble("balanceCredits", 0.0)
            )
        }
    }

    /**
     * The code is trimmed before sending. The response goes through parseWallet, so a successful
     * redeem returns the same wallet shape as wallet().
     */
    suspend fun redeem(preferences: PreferencesManager, code: String): CreditApiResult<CreditWallet> = withContext(Dispatchers.IO) {
        val auth = auth(preferences)
            ?: return@withContext CreditApiResult(null, "license_unavailable", "授权凭证不可用，请联网刷新授权")
        val body = JSONObject()
            .put("licenseReceipt", auth.receipt)
            .put("deviceId", auth.deviceId)
            .put("code", code.trim())
        val request = Request.Builder()
            .url("${auth.baseUrl}/api/v1/credits/redeem")
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
            .build()
        execute(request) { json -> parseWallet(json) }
    }

    /**
     * Missing price arrays produce empty lists, array entries that are not objects are skipped,
     * and missing numbers default to 0.0. BillingDisplay.configure runs only when a "billing"
     * object is present.
     */
    private fun parseWallet(json: JSONObject): CreditWallet {
        json.optJSONObject("billing")?.let { BillingDisplay.configure(it.optString("billingDisplayMode")) }
        val priceArray = json.optJSONArray("prices")
        val prices = buildList {
            if (priceArray != null) for (index in 0 until priceArray.length()) {
                val item = priceArray.optJSONObject(index) ?: continue
                add(
                    CreditPrice(
                        workflowKey = item.optString("workflowKey"),
                        resolution = item.optInt("resolution"),
                        creditsPerTenSeconds = item.optDouble("creditsPerTenSeconds", 0.0)
                    )
                )
            }
        }
        val imageArray = json.optJSONArray("imagePrices")
        val imagePrices = buildList {
            if (imageArray != null) for (index in 0 until imageArray.length()) {
                val item = imageArray.optJSONObject(index) ?: continue
                add(
                    ImagePrice(
                        modelKey = item.optString("modelKey"),
                        resolution = item.optInt("resolution"),
                        creditsPerImage = item.optDouble("creditsPerImage", 0.0)
                    )
                )
            }
        }
        return CreditWallet(
            accountNo = json.optString("accountNo"),
            balance = json.optDouble("balance", 0.0),
            totalRecharged = json.optDouble("totalRecharged", 0.0),
            totalSpent = json.optDouble("totalSpent", 0.0),
            prices = prices,
            imagePrices = imagePrices
        )
    }

    /**
     * A response without an "items" array gives an empty list, not an error. Here billing
     * configuration is applied before the items are read, so it takes effect even when the list is
     * empty.
     */
    private fun parseLedger(json: JSONObject): List<CreditLedgerEntry> {
        json.optJSONObject("billing")?.let { BillingDisplay.configure(it.optString("billingDisplayMode")) }
        val array = json.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // type and note each fall back to "reason" when blank. createdAt prefers
                // createdAtMillis, then createdAt, then 0.
                add(
                    CreditLedgerEntry(
                        id = item.optString("id"),
                        type = item.optString("type").ifBlank { item.optString("reason") },
                        amount = item.optDouble("amount", 0.0),
                        balanceAfter = item.optDouble("balanceAfter", 0.0),
                        referenceType = item.optString("referenceType"),
                        referenceId = item.optString("referenceId"),
                        note = item.optString("note").ifBlank { item.optString("reason") },
                        createdAt = item.optLong("createdAtMillis", item.optLong("createdAt"))
                    )
                )
            }
        }
    }

    // Connection failures and failures while reading the body are mapped to an error result.
    private fun <T> execute(request: Request, parse: (JSONObject) -> T): CreditApiResult<T> =
        runCatching { client.newCall(request).execute() }.fold(
            onSuccess = { response ->
                response.use {
                    // A null body reads as an empty string. If the read itself throws, the early
                    // return from use still closes the response.
                    val text = runCatching { response.body?.string().orEmpty() }
                        .getOrElse { error -> return@use CreditApiResult<T>(null, "", error.message ?: "积分服务连接失败") }
                    // Unparseable text gives null instead of failing, so an error status with a
                    // non-JSON body still reaches the branch below.
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    // The error code comes from the body's "error" field and the message from
                    // "message". For example, a 502 with an HTML body yields an empty code and a
                    // fallback message ending in "HTTP 502".
                    if (!response.isSuccessful) {
                        return@use CreditApiResult<T>(
                            null,
                            json?.optString("error").orEmpty(),
                            json?.optString("message").orEmpty().ifBlank { "积分服务请求失败 HTTP ${response.code}" }
                        )
                    }
                    // A 2xx response with an empty or non-JSON body is parsed as an empty object,
                    // so parse fills in its defaults; wallet() would then return a zero balance.
                    // An exception thrown by parse becomes a fixed invalid-data message.
                    runCatching { CreditApiResult<T>(parse(json ?: JSONObject()), "", "") }
                        .getOrElse { CreditApiResult<T>(null, "", "积分服务返回数据无效") }
                }
            },
            onFailure = { error -> CreditApiResult<T>(null, "", error.message ?: "积分服务连接失败") }
        )

    /**
     * baseUrl has no trailing slash, so the "/api/..." paths appended to it never give a double
     * slash.
     */
    private data class Auth(val baseUrl: String, val receipt: String, val deviceId: String)
    /**
     * amountFen is clamped to 100..999900 on both paths, so 50 is charged as 100.
     */
    suspend fun createRechargeOrder(preferences: PreferencesManager, amountFen: Int, provider: String = "alipay", epayPayType: String? = null): CreditApiResult<RechargeOrder> = withContext(Dispatchers.IO) {
        val safeAmount = amountFen.coerceIn(100, 999900)
        if (preferences.getAppAccountSession() != null) {
            // With a session, epayPayType is used only when provider is "epay"; any other
            // provider, or a null epayPayType, sends "alipay".
            val payType = epayPayType?.takeIf { provider == "epay" } ?: "alipay"
            return@withContext UnifiedAppApi.createRechargeOrder(preferences, safeAmount, payType).fold(
                onSuccess = { CreditApiResult(it, "", "") },
                onFailure = { CreditApiResult(null, "", it.message ?: "充值订单创建失败") }
            )
        }
        val auth = auth(preferences) ?: return@withContext CreditApiResult(null, "license_unavailable", "授权凭证不可用，请联网刷新授权")
        val body = JSONObject()
            .put("amountFen", safeAmount)
            .put("provider", provider)
        // provider is sent as given, and epayPayType is added only when it is not blank.
        if (!epayPayType.isNullOrBlank()) body.put("epayPayType", epayPayType)
        val request = Request.Builder()
            .url("${auth.baseUrl}/api/v1/credits/recharge/create")
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
            .header("X-Huiyu-License", auth.receipt)
            .header("X-Huiyu-Device", auth.deviceId)
            .build()
        // Fields the server omits fall back to request values. Credits default to a tenth of the
        // amount in fen, so 1000 fen becomes 100.0, and status defaults to "pending".
        execute(request) { json ->
            RechargeOrder(
                orderId = json.optString("orderId"),
                provider = json.optString("provider", provider),
                amountFen = json.optInt("amountFen", safeAmount),
                credits = json.optDouble("credits", safeAmount / 10.0),
                status = json.optString("status", "pending"),
                orderString = json.optString("orderString"),
                payUrl = json.optString("payUrl"),
                createdAt = json.optLong("createdAt", 0L),
                paidAt = json.optLong("paidAt", 0L)
            )
        }
    }

    /**
     * The license path sends this GET without the receipt headers; auth is still required for the
     * base URL and its receipt check.
     */
    suspend fun rechargeConfig(preferences: PreferencesManager): CreditApiResult<RechargeConfig> = withContext(Dispatchers.IO) {
        if (preferences.getAppAccountSession() != null) return@withContext UnifiedAppApi.rechargeConfig(preferences).fold(
            onSuccess = { CreditApiResult(it, "", "") },
            onFailure = { CreditApiResult(null, "", it.message ?: "充值配置读取失败") }
        )
        val auth = auth(preferences) ?: return@withContext CreditApiResult(null, "license_unavailable", "授权凭证不可用，请联网刷新授权")
        val request = Request.Builder()
            .url("${auth.baseUrl}/api/v1/credits/recharge/config")
            .get()
            .header("Accept", "application/json")
            .build()
        execute(request) { json -> parseRechargeConfig(json) }
    }

    private fun parseRechargeConfig(json: JSONObject): RechargeConfig {
        val amounts = mutableListOf<Double>()
        json.optJSONArray("amountsYuan")?.let { array ->
            for (index in 0 until array.length()) {
                val amount = array.optDouble(index, 0.0)
                // Entries outside 1..9999 are dropped, including non-numeric entries, which read
                // as 0.0.
                if (amount in 1.0..9999.0) amounts.add(amount)
            }
        }
        val plans = mutableMapOf<Int, Int>()
        json.optJSONArray("plans")?.let { array ->
            for (index in 0 until array.length()) array.optJSONObject(index)?.let { item ->
                val amount = item.optInt("amountCents")
                val bonus = item.optInt("bonusAmountCents")
                // Plans are keyed by amountCents. Entries under 100 cents or with no positive
                // bonus are dropped, and a repeated amount keeps the bonus that comes last.
                if (amount >= 100 && bonus > 0) plans[amount] = bonus
            }
        }
        // A config without "enabled" counts as enabled.
        val enabled = json.optBoolean("enabled", true)
        // If no valid amount survives, the five built-in amounts are offered instead.
        val safeAmounts = amounts.ifEmpty { listOf(10.0, 20.0, 50.0, 100.0, 200.0) }
        val paymentMethods = mutableListOf<RechargePaymentMethod>()
        json.optJSONArray("epayMethods")?.let { array ->
            for (index in 0 until array.length()) array.optJSONObject(index)?.let { item ->
                val payType = item.optString("payType")
                // Only the two pay types in the set are kept. A blank name is replaced by a
                // default label that depends on the pay type.
                if (payType in setOf("alipay", "wxpay")) paymentMethods.add(RechargePaymentMethod(payType, item.optString("name").ifBlank { if (payType == "wxpay") "微信支付" else "支付宝" }))
            }
        }
        return RechargeConfig(enabled, safeAmounts, plans, paymentMethods)
    }

    /**
     * The order id is trimmed and URL-encoded, so characters such as "&" or spaces cannot break
     * the query string. If the server omits orderId, the requested id is used.
     */
    suspend fun rechargeStatus(preferences: PreferencesManager, orderId: String): CreditApiResult<RechargeOrder> = withContext(Dispatchers.IO) {
        if (preferences.getAppAccountSession() != null) {
            return@withContext UnifiedAppApi.rechargeOrderStatus(preferences, orderId).fold(
                onSuccess = { CreditApiResult(it, "", "") },
                onFailure = { CreditApiResult(null, "", it.message ?: "充值订单查询失败") }
            )
        }
        val auth = auth(preferences) ?: return@withContext CreditApiResult(null, "license_unavailable", "授权凭证不可用，请联网刷新授权")
        val encodedOrderId = URLEncoder.encode(orderId.trim(), "UTF-8")
        val request = Request.Builder()
            .url("${auth.baseUrl}/api/v1/credits/recharge/status?orderId=$encodedOrderId")
            .get()
            .header("Accept", "application/json")
            .header("X-Huiyu-License", auth.receipt)
            .header("X-Huiyu-Device", auth.deviceId)
            .build()
        // orderString and payUrl are not set from this response. amountFen defaults to 0 here,
        // unlike createRechargeOrder, which falls back to the requested amount.
        execute(request) { json ->
            RechargeOrder(
                orderId = json.optString("orderId", orderId),
                provider = json.optString("provider", "alipay"),
                amountFen = json.optInt("amountFen"),
                credits = json.optDouble("credits", 0.0),
                status = json.optString("status", "pending"),
                createdAt = json.optLong("createdAt", 0L),
                paidAt = json.optLong("paidAt", 0L)
            )
        }
    }

    // License-receipt credentials; only usable with an HTTPS base URL and a stored receipt.
    private fun auth(preferences: PreferencesManager): Auth? {
        val baseUrl = preferences.remoteContentUrl.trim().trimEnd('/')
        // The receipt is read straight from the raw preferences under RECEIPT_PREF; a missing
        // value becomes an empty string.
        val receipt = preferences.prefs.getString(RECEIPT_PREF, "") ?: ""
        // The scheme check ignores case. A non-HTTPS URL or a blank receipt returns null, which
        // each caller turns into the license_unavailable result.
        if (!baseUrl.startsWith("https://", ignoreCase = true) || receipt.isBlank()) return null
        return Auth(baseUrl, receipt, preferences.deviceId)
    }

    /**
     * Preference key under which the receipt is stored and read by auth.
     */
    private const val RECEIPT_PREF = "activation_receipt"
}
