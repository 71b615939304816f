/*
 * Queries an upstream service for an account balance over HTTP and turns its JSON reply into a
 * display string. query builds candidate URLs with balanceUrls and sends an authenticated GET to
 * each in turn on the IO dispatcher. It returns the first result that parse accepts, or else a
 * failure carrying a diagnostic chosen from what went wrong across all attempts. parse searches
 * several payload layers for a balance field, falling back to limit minus used. The helper number
 * pulls decimals out of varied JSON shapes, and format labels the amount by currency.
 */
package com.calsatec.data

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.TimeUnit

object UpstreamBalanceClient {
    private const val TAG = "UpstreamBalance"
    /**
     * One client is shared by every query; the call timeout caps the whole exchange at 10 seconds,
     * beyond the 8-second connect and read limits.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    suspend fun query(baseUrl: String, apiKey: String): UpstreamBalanceResult = withContext(Dispatchers.IO) {
        // Blank configuration returns a failure at once, without sending any request.
        if (baseUrl.isBlank() || apiKey.isBlank()) {
            return@withContext UpstreamBalanceResult(false, diagnostic = "余额查询配置不完整")
        }
        // These flags accumulate over every candidate, so the final diagnostic reflects all
        // attempts, not just the last one.
        var permissionDenied = false
        var notFoundCount = 0
        var parsedPayloadMissing = false
        var networkOrOtherFailure = false
        val urls = balanceUrls(baseUrl)
        // Try each candidate endpoint in order; the first parsable balance wins.
        urls.forEachIndexed { index, url ->
            val candidate = index + 1
            try {
                client.newCall(
                    Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer $apiKey")
                        .header("Accept", "application/json")
                        .get()
                        .build()
                ).execute().use { response ->
                    val path = runCatching { response.request.url.encodedPath }.getOrDefault("余额接口")
                    if (response.isSuccessful) {
                        // A missing body becomes an empty string, which parse rejects, so the loop
                        // moves on to the next candidate.
                        val parsed = parse(response.body?.string().orEmpty())
                        Log.d(TAG, "candidate=$candidate code=${response.code} parsed=${parsed != null} path=$path")
                        // This non-local return leaves withContext and skips the remaining
                        // candidates.
                        if (parsed != null) return@withContext parsed
                        parsedPayloadMissing = true
                    } else {
                        if (response.code == 401 || response.code == 403) permissionDenied = true
                        else if (response.code == 404) notFoundCount++ else networkOrOtherFailure = true
                        Log.d(TAG, "candidate=$candidate code=${response.code} path=$path")
                    }
                }
            } catch (error: Throwable) {
                // Any throwable, such as a timeout, is logged and the loop continues with the next
                // URL.
                networkOrOtherFailure = true
                Log.d(TAG, "candidate=$candidate network=${error.javaClass.simpleName}")
            }
        }
        // Permission denial outranks everything else. For example, three 404 responses plus three
        // network errors out of six candidates falls through to the network-failure message.
        val reason = when {
            permissionDenied -> "云端服务未开放余额查询权限"
            // Without the isNotEmpty guard, an empty URL list would match here, because 0 equals
            // 0.
            urls.isNotEmpty() && notFoundCount == urls.size -> "云端服务未开放余额查询"
            parsedPayloadMissing -> "云端服务未返回可用余额"
            networkOrOtherFailure -> "云端服务余额查询暂不可用"
            else -> "云端服务未提供可用余额"
        }
        UpstreamBalanceResult(false, diagnostic = reason)
    }

    internal fun parse(raw: String): UpstreamBalanceResult? {
        // Input that is not JSON, or is JSON but not an object, yields null.
        val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return null
        // Look at the root, "data" and "result" payloads plus their nested wallet/billing/account/user objects.
        val payloads = sequenceOf(root, root.objectValue("data"), root.objectValue("result"))
            .filterNotNull()
            .flatMap { payload ->
                sequenceOf(payload) + NESTED_BALANCE_OBJECTS.mapNotNull { key -> payload.objectValue(key) }
            }
            .toList()
        val inheritedCurrency = sequenceOf(root, root.objectValue("data"), root.objectValue("result"))
            .filterNotNull()
            .map { it.currencyValue() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
        // Payloads are checked in this order: root, root's nested objects, data, data's nested
        // objects, then result. The first payload with a balance field wins.
        payloads.forEach { payload ->
            BALANCE_FIELDS.firstNotNullOfOrNull { field -> number(payload.get(field)) }?.let {
                val currency = payload.currencyValue()
                    .ifBlank { BALANCE_FIELDS.mapNotNull { key -> payload.objectValue(key) }.map { it.currencyValue() }.firstOrNull { value -> value.isNotBlank() }.orEmpty() }
                    .ifBlank { root.currencyValue() }
                    .ifBlank { inheritedCurrency }
                return UpstreamBalanceResult(true, display = format(it, currency))
            }
            // Fallback example: total 100 and used 37.5 give 62.5. Here currency comes only from
            // the payload's own currency field.
            val total = LIMIT_FIELDS.firstNotNullOfOrNull { field -> number(payload.get(field)) }
            val used = USED_FIELDS.firstNotNullOfOrNull { field -> number(payload.get(field)) }
            if (total != null && used != null) {
                return UpstreamBalanceResult(
                    true,
                    display = format(total.subtract(used), payload.stringValue("currency"))
                )
            }
        }
        return null
    }

    internal fun balanceUrls(baseUrl: String): List<String> {
        // Trailing slashes are removed so that appended paths never contain a double slash.
        val trimmed = baseUrl.trim().trimEnd('/')
        // The origin is the scheme plus host; it is empty when baseUrl has no http(s) scheme. The
        // origin-based URLs are then relative, and the filter below drops them.
        val origin = Regex("^(https?://[^/]+)", RegexOption.IGNORE_CASE).find(trimmed)?.groupValues?.get(1).orEmpty()
        // For this host, only a single endpoint is tried.
        if (origin.contains("ycvip.net", ignoreCase = true)) {
            return listOf("$origin/api/v1/billing/balance")
        }
        // distinct collapses entries that coincide when the trimmed base equals the origin.
        return listOf(
                "$origin/api/v1/billing/balance",
                "$trimmed/dashboard/billing/subscription",
                "$origin/v1/dashboard/billing/subscription",
                "$origin/dashboard/billing/subscription",
                "$trimmed/balance",
                "$origin/api/user/balance"
            ).filter { it.startsWith("http") }.distinct()
    }

    // Numbers may be plain primitives, objects holding a balance field, or arrays of either.
    private fun number(value: JsonElement?): BigDecimal? {
        if (value == null || value.isJsonNull) return null
        return when {
            // Everything except digits, dots and signs is removed, so "$12.50" becomes 12.50,
            // while "true" becomes empty and yields null.
            value.isJsonPrimitive -> value.asString.replace(Regex("[^0-9.+-]"), "").toBigDecimalOrNull()
            value.isJsonObject -> {
                val json = value.asJsonObject
                // An object is searched for balance fields first, then for the nested object keys;
                // for an array, the first item that yields a number is used.
                BALANCE_FIELDS.firstNotNullOfOrNull { field -> number(json.get(field)) }
                    ?: NESTED_BALANCE_OBJECTS.firstNotNullOfOrNull { field -> number(json.get(field)) }
            }
            value.isJsonArray -> value.asJsonArray.firstNotNullOfOrNull { item -> number(item) }
            else -> null
        }
    }

    internal fun JsonObject.objectValue(field: String): JsonObject? = get(field)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.stringValue(field: String): String = get(field)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    internal fun JsonObject.currencyValue(): String = listOf("currency", "currency_code", "currency_type", "unit")
        .map { stringValue(it) }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()

    private fun format(value: BigDecimal, currency: String): String {
        // For example, 12.500 becomes "12.5", and 1E+2 prints as "100".
        val amount = value.stripTrailingZeros().toPlainString()
        // Matching is case-insensitive; a blank or unknown currency gets a generic label around
        // the amount.
        return when (currency.trim().uppercase(Locale.ROOT)) {
            "USD", "$" -> "$$amount"
            "CNY", "RMB", "¥" -> "¥$amount"
            else -> "余额 $amount（币种未声明）"
        }
    }

    /**
     * Order matters: when a payload has several of these fields, the earlier name wins.
     */
    private val BALANCE_FIELDS = listOf(
        "available_balance", "remaining_balance", "available_credit", "balance",
        "amount", "credit", "credits", "remaining", "user_balance",
        "current_balance", "quota_balance", "account_balance", "wallet_balance"
    )
    /**
     * These keys serve as nested payload keys in parse and as fallback fields inside number.
     */
    internal val NESTED_BALANCE_OBJECTS = listOf("wallet", "billing", "account", "user")
    private val LIMIT_FIELDS = listOf("total", "limit", "quota")
    private val USED_FIELDS = listOf("used", "usage", "total_usage")
}
