/*
 * Asks the backend for a token and credit quote for a planned video and returns the parsed
 * estimate. Input is checked first, then the request goes through UnifiedAppApi.executeAuthorized
 * on a client with shorter timeouts. The reply is passed through validated with the requested
 * duration. Coroutine cancellation is rethrown, and every other exception becomes a failed Result.
 */
package com.calsatec.data

import com.google.gson.Gson

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class EstimateVideoTokensCall(
    private val modelId: String,
    private val durationSeconds: Int,
    private val ratio: String,
    private val resolution: String,
    private val assetIds: List<String>,
    private val preferences: PreferencesManager
) {
        suspend fun invoke(scope: CoroutineScope): Result<VideoTokenEstimate> =
            try {
                // e.g. a duration of 1 or 31 fails here, before any network call.
                require(modelId.isNotBlank() && durationSeconds in 2..30) { "请先选择模型和有效的视频时长" }
                val gson = Gson()
                val requestBody = VideoTokenQuoteRequest(
                    modelId,
                    VideoTokenQuoteInputs(
                        ratio,
                        resolution,
                        durationSeconds,
                        assetIds
                    )
                )
                // The derived client keeps the shared client's settings but limits a quote to 20 s
                // of read time and 30 s in total.
                val estimateClient = UnifiedAppApi.client.newBuilder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .callTimeout(30, TimeUnit.SECONDS)
                    .build()
                val response = UnifiedAppApi.executeAuthorized(preferences, estimateClient) { token ->
                    val payload = gson.toJson(requestBody)
                    // The request is built from the token that executeAuthorized passes in, so the
                    // header carries the token it chose.
                    return@executeAuthorized Request.Builder()
                        .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/video-token-estimate")
                        .header("Authorization", "Bearer $token")
                        .header("Accept", "application/json")
                        .post(payload.toRequestBody(UnifiedAppApi.jsonType))
                        .build()
                }
                if (response.first !in 200..299) {
                    error(apiError(response.second, "暂时无法获取预估费用，请重试"))
                }
                Result.success(
                    gson.fromJson(response.second, VideoTokenEstimatePayload::class.java)
                        .validated(durationSeconds)
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
    }
