package com.calsatec.data

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object UnifiedAppApi {
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()

    private fun imageMimeType(file: File): String {
        return when (file.extension.lowercase(Locale.ROOT)) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> "image/jpeg"
        }
    }

    private fun normalizeImageOption(value: String): String {
        return when (value.trim().lowercase(Locale.ROOT)) {
            "自动", "auto" -> "auto"
            "低", "low" -> "low"
            "中", "medium" -> "medium"
            "高", "high" -> "high"
            else -> value.trim().lowercase(Locale.ROOT)
        }
    }

    private fun normalizeImageResolution(value: String): String {
        // The first match wins, so a value containing both "4k" and "2k" resolves to "4k".
        return when {
            value.contains("4k", ignoreCase = true) -> "4k"
            value.contains("2k", ignoreCase = true) -> "2k"
            value.contains("1k", ignoreCase = true) -> "1k"
            // Unlike the else branch, these comparisons are not trimmed, so " auto " falls through
            // to the else branch as "auto".
            value.equals("自动", ignoreCase = true) || value.equals("auto", ignoreCase = true) -> ""
            else -> value.trim().lowercase(Locale.ROOT)
        }
    }

    private fun normalizeReasoning(value: String): String {
        return when (value.trim().lowercase(Locale.ROOT)) {
            "auto", "自动", "default", "" -> "auto"
            "low", "轻度" -> "low"
            "medium", "中" -> "medium"
            "high", "高" -> "high"
            "xhigh", "极高" -> "xhigh"
            else -> value.trim().lowercase(Locale.ROOT).takeIf { it in setOf("auto", "low", "medium", "high", "xhigh") } ?: "auto"
        }
    }

    /**
     * The blocking call runs on the caller's dispatcher, unlike executeAuthorizedBytes, which
     * switches to Dispatchers.IO.
     */
    private suspend fun executeAuthorized(
        preferences: PreferencesManager,
        httpClient: OkHttpClient = client,
        request: (String) -> Request
    ): Pair<Int, String> {
        val session = AppAccountApi.ensureValid(preferences).getOrThrow()
        val firstResult = executeCall(httpClient, request, session.accessToken)
        // Both 401 and 403 trigger one forced refresh and one retry; a second rejection is
        // returned to the caller as is.
        if (firstResult.first !in setOf(401, 403)) return firstResult
        // The token was rejected: force a refresh and try once more.
        val retrySession = AppAccountApi.ensureValid(preferences, forceRefresh = true, token = session.accessToken).getOrThrow()
        return executeCall(httpClient, request, retrySession.accessToken)
    }

    private fun executeCall(
        httpClient: OkHttpClient,
        request: (String) -> Request,
        token: String
    ): Pair<Int, String> {
        return try {
            httpClient.newCall(request(token)).execute().use { response ->
                val code = response.code
                // A missing body becomes an empty string, so callers never see null.
                val body = response.body?.string().orEmpty()
                // Only 5xx statuses count as connection failures; any 4xx, including 401 and 403,
                // still proves the server was reachable.
                if (code >= 500) AppAccountApi.reportConnectionFailure() else AppAccountApi.reportConnectionSuccess()
                code to body
            }
        } catch (e: IOException) {
            // The failure is recorded before rethrowing, so callers still receive the IOException.
            AppAccountApi.reportConnectionFailure()
            throw e
        }
    }

    private suspend fun executeAuthorizedBytes(
        preferences: PreferencesManager,
        request: (String) -> Request
    ): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
        val session = AppAccountApi.ensureValid(preferences).getOrThrow()
        val firstResult = executeCallBytes(request, session.accessToken)
        if (firstResult.first !in setOf(401, 403)) return@withContext firstResult
        val retrySession = AppAccountApi.ensureValid(preferences, forceRefresh = true, token = session.accessToken).getOrThrow()
        executeCallBytes(request, retrySession.accessToken)
    }

    private fun executeCallBytes(
        request: (String) -> Request,
        token: String
    ): Pair<Int, ByteArray> {
        return try {
            client.newCall(request(token)).execute().use { response ->
                val code = response.code
                // A missing body becomes an empty array rather than null.
                val body = response.body?.bytes() ?: ByteArray(0)
                if (code >= 500) AppAccountApi.reportConnectionFailure() else AppAccountApi.reportConnectionSuccess()
                code to body
            }
        } catch (e: IOException) {
            AppAccountApi.reportConnectionFailure()
            throw e
        }
    }

    data class ChatExportFile(
        val id: String,
        val name: String,
        val mediaType: String,
        val sizeBytes: Long,
        val generated: Boolean
    )

    data class ChatSubmitResult(
        val taskId: String,
        val conversationId: String
    )

    data class RemoteAsset(
        val id: String,
        val name: String,
        val category: String,
        val mediaType: String,
        val sizeBytes: Long,
        val sourceTaskId: String,
        val createdAtMillis: Long
    )
}
