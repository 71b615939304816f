/*
 * Relays chat and media requests to a remote HTTPS service through OkHttp, signing each call with
 * an activation receipt and device id read from PreferencesManager. auth builds those credentials,
 * and the upload and execute paths return a failed Result when they are missing. requestJson is
 * the shared path: it sends a request, parses the body as JSON and turns HTTP errors into
 * exceptions. Uploads post multipart forms, and the video ones use the long-timeout client.
 * execute submits one chat job, then waitForJob polls that job until it completes, fails or thirty
 * minutes pass, with wake and Wi-Fi locks held throughout.
 */
package com.calsatec.data

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds no state apart from the two OkHttp clients, so all callers share their connection pools.
 */
object RemoteChatRelay {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Client for ordinary JSON calls; the 60-second call timeout bounds the whole exchange,
     * including connect, write and read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Client for video uploads; the five-minute call timeout caps each whole call, so the
     * ten-minute read and write limits only apply within that window.
     */
    private val mediaClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(10, TimeUnit.MINUTES)
        .callTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * Credentials sent with relay calls; baseUrl carries no trailing slash, so paths are appended
     * starting with "/api".
     */
    data class Auth(
        val baseUrl: String,
        val receipt: String,
        val deviceId: String
    )

    internal fun auth(preferences: PreferencesManager): Auth? {
        val base = preferences.remoteContentUrl.trim().trimEnd('/')
        val receipt = preferences.prefs.getString("activation_receipt", "").orEmpty()
        return if (base.startsWith("https://", ignoreCase = true) && receipt.isNotBlank()) {
            Auth(base, receipt, preferences.deviceId)
        } else {
            null
        }
    }

    private fun requestJson(request: Request, httpClient: OkHttpClient = client): JSONObject {
        // use closes the response even when the error branch throws.
        return httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // An empty or non-object body becomes an empty object, so a successful reply with a
            // bad body returns {} and callers fail on their own missing-field checks.
            val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            // The failure text prefers the message field, then error, then a generic text carrying
            // the status, e.g. a 502 with no JSON body ends in "HTTP 502".
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    json.optString("message")
                        .ifBlank { json.optString("error").ifBlank { "服务请求失败 HTTP ${response.code}" } }
                )
            }
            json
        }
    }

    /**
     * Rewrites the four known upstream-waiting texts into a user-facing status, with a longer wait
     * hint during video analysis. Matching is done after trimming, but any other message is
     * returned untouched.
     */
    private fun mapChatStatusMessage(message: String, videoAnalysis: Boolean): String {
        return when (message.trim()) {
            "等待上游模型回复", "正在等待上游模型回复", "等待云端模型回复", "正在等待云端模型回复" ->
                if (videoAnalysis) "模型正在分析视频，可能需要 1-2 分钟，请稍候..." else "正在思考"
            else -> message
        }
    }

    /**
     * Uploads a video for server-side preprocessing and returns its URL, metadata and key frames.
     * Every failure, including missing credentials, becomes Result.failure, while cancellation is
     * rethrown so the coroutine still stops.
     */
    internal suspend fun preprocessVideoAsset(
        preferences: PreferencesManager,
        file: File,
        uploadKey: String,
        mimeType: String = "video/mp4",
        filename: String = ""
    ): Result<ChatVideoPreparation> = withContext(Dispatchers.IO) {
        try {
            val auth = auth(preferences) ?: error("授权凭证不可用，请联网刷新授权")
            // Rejects missing paths, directories and empty files before anything is sent.
            if (!file.isFile || file.length() <= 0L) error("视频文件不存在")
            val extension = file.extension.lowercase().ifBlank { "mp4" }
            // The MIME type comes from the given type if it starts with video/, otherwise from
            // video/ plus the file extension; for clip.MOV passed as application/octet-stream the
            // result is video/mov.
            val normalizedMime = mimeType.takeIf { it.startsWith("video/", ignoreCase = true) }
                ?: "video/$extension".takeIf { it != "video/" }
                ?: "video/mp4"
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("licenseReceipt", auth.receipt)
                .addFormDataPart("deviceId", auth.deviceId)
                .addFormDataPart(
                    "file",
                    filename.ifBlank { "chat_video_${uploadKey}.${extension}" },
                    file.asRequestBody(normalizedMime.toMediaType())
                )
                .build()
            val payload = requestJson(
                Request.Builder()
                    .url("${auth.baseUrl}/api/v1/chat-video-preprocess")
                    .post(body)
                    .header("Accept", "application/json")
                    .build(),
                httpClient = mediaClient
            )
            // A blank videoUrl counts as failure, reported with the server message when one
            // exists.
            val videoUrl = payload.optString("videoUrl")
                .ifBlank { error(payload.optString("message").ifBlank { "视频预处理失败" }) }
            val frames = mutableListOf<ChatVideoFrame>()
            payload.optJSONArray("frames")?.let { array ->
                for (index in 0 until array.length()) {
                    // Non-object entries and frames without a URL are skipped; a missing
                    // timeSeconds becomes 0.0.
                    val item = array.optJSONObject(index) ?: continue
                    val url = item.optString("url")
                    if (url.isNotBlank()) {
                        frames += ChatVideoFrame(item.optDouble("timeSeconds", 0.0), url)
                    }
                }
            }
            // At least one usable frame is required, so a reply with a video URL but no frames
            // still fails.
            if (frames.isEmpty()) error("服务器未能抽取视频关键帧")
            // Missing numeric metadata defaults to zero and hasAudio defaults to false.
            Result.success(
                ChatVideoPreparation(
                    videoUrl = videoUrl,
                    durationSeconds = payload.optDouble("durationSeconds", 0.0),
                    width = payload.optInt("width", 0),
                    height = payload.optInt("height", 0),
                    hasAudio = payload.optBoolean("hasAudio", false),
                    frames = frames
                )
            )
        } catch (error: kotlinx.coroutines.CancellationException) {
            // Rethrown rather than wrapped, so cancelling the caller's scope still stops the work.
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /** 上传视频文件，并返回服务器返回的 URL。 */
    internal suspend fun uploadVideoAsset(
        preferences: PreferencesManager,
        file: File,
        uploadKey: String,
        mimeType: String = "video/mp4",
        filename: String = ""
    ): Result<String> = withContext(Dispatchers.IO) {
        // Same checks and MIME fallback as preprocessVideoAsset, but the default part name is
        // reverse_ plus the key, and only a URL comes back.
        try {
            val auth = auth(preferences) ?: error("授权凭证不可用，请联网刷新授权")
            if (!file.isFile || file.length() <= 0L) error("视频文件不存在")
            val extension = file.extension.lowercase().ifBlank { "mp4" }
            val normalizedMime = mimeType.takeIf { it.startsWith("video/", ignoreCase = true) }
                ?: "video/$extension".takeIf { it != "video/" }
                ?: "video/mp4"
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("licenseReceipt", auth.receipt)
                .addFormDataPart("deviceId", auth.deviceId)
                .addFormDataPart(
                    "file",
                    filename.ifBlank { "reverse_${uploadKey}.${extension}" },
                    file.asRequestBody(normalizedMime.toMediaType())
                )
                .build()
            // Uses the media client, so the upload gets the long media timeouts.
            val payload = requestJson(
                Request.Builder()
                    .url("${auth.baseUrl}/api/v1/video-relay/assets")
                    .post(body)
                    .header("Accept", "application/json")
                    .build(),
                httpClient = mediaClient
            )
            // A blank url becomes a failure carrying the server message or a generic upload error.
            val url = payload.optString("url")
                .ifBlank { error(payload.optString("message").ifBlank { "视频上传失败" }) }
            Result.success(url)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /** 上传媒体字节，并返回服务器返回的 URL。 */
    internal suspend fun uploadMediaAsset(
        preferences: PreferencesManager,
        bytes: ByteArray,
        mimeType: String,
        filename: String = ""
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val auth = auth(preferences) ?: error("授权凭证不可用，请联网刷新授权")
            // Empty payloads are refused before any network use.
            if (bytes.isEmpty()) error("素材内容为空")
            // The extension is the MIME subtype, e.g. image/png gives png, and a type with no
            // slash gives bin.
            val extension = mimeType.substringAfter('/', "").ifBlank { "bin" }
            // Without a filename, System.nanoTime names the part, giving names such as asset_ plus
            // the nanos value plus .png.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("licenseReceipt", auth.receipt)
                .addFormDataPart("deviceId", auth.deviceId)
                .addFormDataPart(
                    "file",
                    filename.ifBlank { "asset_${System.nanoTime()}.${extension}" },
                    bytes.toRequestBody(mimeType.toMediaType())
                )
                .build()
            // Sent through the default client, so byte uploads get the 60-second call limit rather
            // than the media timeouts.
            val payload = requestJson(
                Request.Builder()
                    .url("${auth.baseUrl}/api/v1/video-relay/assets")
                    .post(body)
                    .header("Accept", "application/json")
                    .build()
            )
            val url = payload.optString("url").ifBlank {
                error(payload.optString("message").ifBlank { "素材上传失败" })
            }
            Result.success(url)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Posts a JSON object to any URL with the default client and adds no credentials; errors
     * arrive as exceptions from requestJson, not as a Result.
     */
    internal fun postJson(url: String, body: JSONObject): JSONObject {
        return requestJson(
            Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonType))
                .header("Accept", "application/json")
                .build()
        )
    }

    /**
     * 复用已经提交的远端任务继续轮询。
     */
    internal suspend fun waitForJob(
        baseUrl: String,
        jobId: String,
        receipt: String,
        deviceId: String,
        onStatus: suspend (String) -> Unit = {},
        videoAnalysis: Boolean = true
    ): Result<ChatRelayResult> = withContext(Dispatchers.IO) {
        try {
            // The deadline is thirty minutes of wall-clock time from the start, and back-off waits
            // count against it.
            val timeoutAt = System.currentTimeMillis() + 30 * 60 * 1000L
            var transientFailures = 0
            while (System.currentTimeMillis() < timeoutAt) {
                // Each round waits 250 ms before polling, so even a finished job is seen no sooner
                // than that.
                delay(250)
                val status = try {
                    // A successful poll resets the failure counter, so back-off starts again at
                    // one second once the network returns.
                    requestJson(
                        Request.Builder()
                            .url("${baseUrl}/api/v1/chat-relay/jobs/$jobId")
                            .get()
                            .header("Accept", "application/json")
                            .header("X-Huiyu-License", receipt)
                            .header("X-Huiyu-Device", deviceId)
                            .build()
                    ).also { transientFailures = 0 }
                } catch (error: kotlinx.coroutines.CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Only IO errors or errors whose text matches a network pattern are retried;
                    // other errors, such as most HTTP failures from requestJson, end the wait as a
                    // failure.
                    if (!isTransientNetworkFailure(error)) throw error
                    transientFailures++
                    onStatus("网络暂时不可用，正在后台等待恢复...")
                    // 按递增间隔退避后继续轮询同一个任务。
                    delay((1_000L * transientFailures).coerceAtMost(15_000L))
                    // The back-off grows one second per consecutive failure and stops at fifteen,
                    // so the third failure waits 3 s plus the next 250 ms delay; continue skips
                    // the status check for this round.
                    continue
                }
                // Status text is reported on every successful poll, before the job state is
                // examined.
                onStatus(mapChatStatusMessage(status.optString("message"), videoAnalysis))
                // Any other state, including a blank one, keeps the loop polling.
                when (status.optString("status")) {
                    "completed" -> {
                        // Missing usage falls back to an empty object, so every token count
                        // becomes 0, and a missing response becomes an empty string.
                        val usage = status.optJSONObject("usage") ?: JSONObject()
                        return@withContext Result.success(
                            ChatRelayResult(
                                responseJson = status.optJSONObject("response")?.toString().orEmpty(),
                                usage = ChatTokenUsage(
                                    inputTokens = usage.optInt("inputTokens"),
                                    outputTokens = usage.optInt("outputTokens"),
                                    cachedTokens = usage.optInt("cachedTokens"),
                                    reasoningTokens = usage.optInt("reasoningTokens")
                                ),
                                reservedCredits = status.optDouble("reservedCredits", 0.0),
                                chargedCredits = status.optDouble("chargedCredits", 0.0),
                                refundedCredits = status.optDouble("refundedCredits", 0.0),
                                balanceCredits = status.optDouble("balanceCredits", 0.0)
                            )
                        )
                    }
                    "failed" -> {
                        // The job's error text wins over its message; the exception is caught
                        // below and returned as a failure.
                        throw IllegalStateException(
                            status.optString("error")
                                .ifBlank { status.optString("message").ifBlank { "会话任务失败" } }
                        )
                    }
                }
            }
            // Reached only when the deadline passes without a final state.
            throw IllegalStateException("会话任务等待超时")
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Walks the cause chain, so a wrapped error counts when any link is an IOException or has a
     * lowercased message containing a pattern. For example, an IllegalStateException saying "Read
     * timed out" matches "timed out".
     */
    private fun isTransientNetworkFailure(error: Throwable?): Boolean {
        // 沿 cause 链检查是否为瞬时网络错误。
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is IOException) return true
            val message = cause.message.orEmpty().lowercase()
            val patterns = listOf(
                "unable to resolve host",
                "no address associated",
                "network is unreachable",
                "connection reset",
                "connection refused",
                "connection shutdown",
                "timed out",
                "timeout"
            )
            if (patterns.any { message.contains(it) }) return true
            cause = cause.cause
        }
        return false
    }

    /**
     * Submits one chat job and waits for its result. It reads credentials, posts the job, reports
     * the job id through onJobSubmitted so the job can later be resumed with waitForJob, emits a
     * first status, then polls. Failures come back as Result.failure and cancellation propagates.
     */
    suspend fun execute(
        preferences: PreferencesManager,
        builtInModelKey: String,
        requestBody: JSONObject,
        reasoningLevel: String,
        onStatus: suspend (String) -> Unit,
        onJobSubmitted: suspend (String, String) -> Unit = { _, _ -> },
        videoAnalysis: Boolean = false
    ): Result<ChatRelayResult> = withContext(Dispatchers.IO) {
        // 请求期间保持 CPU 和 Wi-Fi 活跃。
        val appContext = preferences.appContext
        // Both locks are nullable, so a missing system service just skips locking. Non-counted
        // mode lets a single release undo the acquire, and the timed acquire lets the system drop
        // the wake lock after ten minutes.
        val powerLock = (appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sampleapp:chat-request")
            ?.apply {
                setReferenceCounted(false)
                acquire(10 * 60 * 1000L)
            }
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION")
        val wifiLock = wifiManager
            ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "sampleapp:chat-request-wifi")
            ?.apply {
                setReferenceCounted(false)
                // This lock has no timeout; only the finally block releases it.
                acquire()
            }
        try {
            val auth = auth(preferences) ?: error("授权凭证不可用，请联网刷新授权")
            // A blank reasoning level is sent as auto, and the caller's request body is nested
            // unchanged under requestBody.
            val submitBody = JSONObject()
                .put("licenseReceipt", auth.receipt)
                .put("deviceId", auth.deviceId)
                .put("builtInModelKey", builtInModelKey)
                .put("reasoningLevel", reasoningLevel.ifBlank { "auto" })
                .put("requestBody", requestBody)
            // 只提交一次远端任务，之后轮询同一个 job。
            val submit = requestJson(
                Request.Builder()
                    .url("${auth.baseUrl}/api/v1/chat-relay/jobs")
                    .post(submitBody.toString().toRequestBody(jsonType))
                    .header("Accept", "application/json")
                    .build()
            )
            // A reply without a jobId counts as a failed submit even on HTTP success; its message,
            // then error, then a generic text explains why.
            val jobId = submit.optString("jobId")
                .ifBlank { error(submit.optString("message").ifBlank { submit.optString("error").ifBlank { "会话任务提交失败" } }) }
            // The id is reported before polling starts, so the caller has it even if the wait
            // later fails or is cancelled.
            onJobSubmitted(jobId, auth.baseUrl)
            onStatus(mapChatStatusMessage(submit.optString("message").ifBlank { "会话任务已提交" }, videoAnalysis))
            // The Result from waitForJob is returned as is, since its failures are already
            // wrapped.
            waitForJob(auth.baseUrl, jobId, auth.receipt, auth.deviceId, onStatus, videoAnalysis)
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        } finally {
            // runCatching keeps a release error from replacing the Result or the cancellation in
            // flight.
            runCatching { powerLock?.release() }
            runCatching { wifiLock?.release() }
        }
    }
}
