/*
 * Turns text into a speech audio file by calling cloud endpoints and saving the result under the
 * app's private files directory. generateSpeech puts the endpoints that worked before first and
 * passes them to generateSpeechInternal, which compiles an ordered list of request attempts from
 * the capability manifest and tries them one by one. A reply can be raw audio bytes, JSON carrying
 * base64 audio or an audio URL, or JSON carrying a task ID that is then polled through
 * pollAudioTask and pollOnce. Every outcome, success or failure, is written back to the runtime
 * stats. All calls share one OkHttpClient.
 */
package com.calsatec.data

import android.content.Context
import android.util.Base64
import android.util.Log
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.CapabilityManifest
import com.calsatec.model.ModelCapability
import com.calsatec.model.ModelCapabilityResolver
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AudioGenerationProtocol {
    private const val TAG = "CalsaTec-AudioGen"

    /**
     * The 180-second read timeout limits how long a synchronous synthesis reply may take; when it
     * runs out, the call throws and generateSpeechInternal turns that into a failed result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(35, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Wraps the actual generation with reading and writing the runtime stats, so a failure is
     * recorded the same way as a success.
     */
    suspend fun generateSpeech(
        context: Context,
        config: AudioApiConfig,
        text: String,
        voice: String,
        options: AudioSpeechOptions = AudioSpeechOptions(),
        onLog: (String) -> Unit = {}
    ): AudioGenerateResult {
        val prefs = PreferencesManager(context)
        // Endpoints that worked before are tried first, most recent first.
        val preferredEndpoints = prefs.getModelRuntimeStats(
            "audio",
            config.baseUrl,
            config.selectedModel
        ).verifiedEndpoints.asReversed()
        val result = generateSpeechInternal(
            context,
            config,
            text,
            voice,
            options,
            preferredEndpoints,
            onLog
        )
        // The manifest is loaded again here because early validation failures return an empty
        // protocol, and the stats then fall back to the resolved capability's protocolFamily.
        val manifest = CapabilityRepository.get(context).load()
        val capability = ModelCapabilityResolver.find(
            manifest,
            config.baseUrl,
            config.selectedModel,
            "audio"
        )
        prefs.recordModelRuntimeResult(
            "audio",
            config.baseUrl,
            config.selectedModel,
            result.success,
            result.protocol.ifBlank { capability?.protocolFamily.orEmpty() },
            result.endpoint,
            result.responseShape,
            result.error
        )
        return result
    }

    /**
     * Builds the same plan as a real call but sends nothing and passes no preferred endpoints. It
     * returns the first endpoint, the rest as fallbacks, and the first body pretty-printed. An
     * empty plan yields empty strings and an empty list.
     */
    fun previewSpeechRequest(
        config: AudioApiConfig,
        text: String,
        voice: String,
        options: AudioSpeechOptions = AudioSpeechOptions(),
        manifest: CapabilityManifest = CapabilityManifest()
    ): AudioSpeechRequestPreview {
        val plan = AudioCapabilityAdapter.compile(manifest, config, text, voice, options)
        val first = plan.attempts.firstOrNull()
        return AudioSpeechRequestPreview(
            first?.endpoint.orEmpty(),
            plan.attempts.drop(1).map { it.endpoint },
            first?.bodyJson?.let { prettyJson(it) }.orEmpty()
        )
    }

    /**
     * Runs on the IO dispatcher because OkHttp's execute() blocks. The three last* variables are
     * declared outside the try so that the catch block can still report which endpoint and
     * protocol were in use.
     */
    private suspend fun generateSpeechInternal(
        context: Context,
        config: AudioApiConfig,
        text: String,
        voice: String,
        options: AudioSpeechOptions,
        preferredEndpoints: List<String>,
        onLog: (String) -> Unit
    ): AudioGenerateResult = withContext(Dispatchers.IO) {
        var capability: ModelCapability? = null
        var lastEndpoint = ""
        var lastProtocol = ""
        // This default is only reported when the plan has no attempts, or when every attempt fell
        // through without setting its own error.
        var lastError = "没有可用的语音生成接口"
        try {
            // Both checks return before any manifest load or network call.
            if (config.selectedModel.isBlank()) {
                return@withContext AudioGenerateResult(false, error = "当前云端音频服务未选择模型")
            }
            if (text.isBlank()) {
                return@withContext AudioGenerateResult(false, error = "当前分镜没有对白或旁白")
            }
            val manifest = CapabilityRepository.get(context).load()
            val plan = AudioCapabilityAdapter.compile(manifest, config, text, voice, options, preferredEndpoints)
            capability = plan.capability
            lastProtocol = capability?.protocolFamily.orEmpty()
            capability?.let { onLog("已按模型能力适配语音请求：${it.protocolFamily.ifBlank { "声明式协议" }}") }
            // A return@use inside the loop moves on to the next attempt. Only a missing body, HTTP
            // 404/405 or an empty audio file falls through this way; every other outcome returns
            // from the whole function.
            for (attempt in plan.attempts) {
                val endpoint = attempt.endpoint
                lastEndpoint = endpoint
                onLog("正在调用 ${endpoint.substringAfter("://")}")
                val httpRequest = Request.Builder()
                    .url(endpoint)
                    .post(attempt.bodyJson.toRequestBody("application/json".toMediaType()))
                    .applyHeaders(attempt.headers)
                    .build()
                client.newCall(httpRequest).execute().use { response ->
                    val body = response.body ?: run {
                        lastError = "音频接口返回空响应"
                        return@use
                    }
                    val contentType = body.contentType()?.toString().orEmpty()
                    // 404 and 405 are treated as "this endpoint does not exist here". Any other
                    // error status, such as 401 or 500, ends generation without trying the
                    // remaining attempts.
                    if (!response.isSuccessful) {
                        val errBody = body.string()
                        lastError = "HTTP ${response.code}: ${extractError(errBody)}"
                        Log.d(TAG, "generate ${response.code} $endpoint: ${errBody.take(1600)}")
                        // Endpoint not supported here: try the next candidate.
                        if (response.code == 404 || response.code == 405) return@use
                        return@withContext AudioGenerateResult(
                            false,
                            error = lastError,
                            endpoint = endpoint,
                            protocol = lastProtocol
                        )
                    }
                    if (contentType.startsWith("audio/") || contentType == "application/octet-stream") {
                        val file = newAudioFile(context)
                        body.byteStream().use { input ->
                            FileOutputStream(file).use { output -> input.copyTo(output) }
                        }
                        // A zero-length download is deleted and the loop continues with the next
                        // attempt.
                        if (file.length() <= 0L) {
                            file.delete()
                            lastError = "云端返回的音频文件为空"
                        } else {
                            onLog("语音生成完成")
                            return@withContext AudioGenerateResult(
                                true,
                                file.absolutePath,
                                endpoint = endpoint,
                                protocol = lastProtocol,
                                responseShape = contentType
                            )
                        }
                    } else {
                        val responseBody = body.string()
                        Log.d(TAG, "generate ${response.code} $endpoint: ${responseBody.take(1600)}")
                        // Replies that are not JSON objects skip the business-error check but
                        // still go through inspectResponse.
                        val parsed = parseObject(responseBody)
                        if (parsed != null) {
                            // Some services answer HTTP 200 with an error code in the body. That
                            // is reported as a failure right away, and no later attempt is tried.
                            businessError(parsed)?.let { error ->
                                return@withContext AudioGenerateResult(
                                    success = false,
                                    error = error,
                                    endpoint = endpoint,
                                    protocol = lastProtocol
                                )
                            }
                        }
                        val wire = AudioCapabilityAdapter.inspectResponse(responseBody, capability)
                        val extracted = extractAudioResult(context, config, wire, attempt.headers)
                        when {
                            extracted != null -> {
                                onLog("语音生成完成")
                                return@withContext extracted.copy(
                                    endpoint = endpoint,
                                    protocol = lastProtocol,
                                    responseShape = parsed.sortedKeys()
                                )
                            }
                            // The poll result keeps its own responseShape, which pollOnce never
                            // fills, so task-based results record an empty shape.
                            wire.taskId.isNotBlank() -> {
                                return@withContext pollAudioTask(
                                    context = context,
                                    config = config,
                                    generationUrl = endpoint,
                                    taskId = wire.taskId,
                                    capability = capability,
                                    headers = attempt.headers,
                                    onLog = onLog
                                ).copy(endpoint = endpoint, protocol = lastProtocol)
                            }
                            else -> {
                                // A successful reply with neither audio nor a task ID ends
                                // generation; the remaining attempts are not tried.
                                lastError = "接口成功但未返回音频文件、音频地址或任务 ID"
                                return@withContext AudioGenerateResult(
                                    success = false,
                                    error = wire.error.ifBlank { lastError },
                                    endpoint = endpoint,
                                    protocol = lastProtocol,
                                    responseShape = parsed.sortedKeys()
                                )
                            }
                        }
                    }
                }
            }
            // Reached only when every attempt fell through. The endpoint reported is the last
            // planned attempt.
            AudioGenerateResult(
                false,
                error = lastError,
                endpoint = plan.attempts.lastOrNull()?.endpoint.orEmpty(),
                protocol = lastProtocol
            )
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so the caller's scope sees it, instead of it
            // becoming an ordinary failed result.
            if (e is CancellationException) throw e
            Log.e(TAG, "generate speech failed", e)
            AudioGenerateResult(
                success = false,
                error = e.message ?: "语音生成异常",
                endpoint = lastEndpoint,
                protocol = lastProtocol
            )
        }
    }

    /**
     * Polls for up to 120 rounds, each starting with a 3-second delay, so about 6 minutes plus
     * request time. Each round queries every poll endpoint in order; the first non-null result
     * ends polling, and exceptions are logged and the next endpoint is tried.
     */
    private suspend fun pollAudioTask(
        context: Context,
        config: AudioApiConfig,
        generationUrl: String,
        taskId: String,
        capability: ModelCapability?,
        headers: Map<String, String>,
        onLog: (String) -> Unit
    ): AudioGenerateResult {
        val endpoints = AudioCapabilityAdapter.pollEndpoints(
            config.baseUrl,
            generationUrl,
            taskId,
            capability
        )
        if (endpoints.isEmpty()) return AudioGenerateResult(false, error = "音频任务查询地址无效")
        // Statuses are lowercased to match the lowercased wire.status that pollOnce compares
        // against.
        val successStatuses = AudioCapabilityAdapter.successStatuses(capability).map { it.lowercase() }
        val failureStatuses = AudioCapabilityAdapter.failureStatuses(capability).map { it.lowercase() }
        onLog("音频任务已创建：$taskId")
        // Poll every 3 seconds, up to 120 rounds.
        repeat(120) { tick ->
            delay(3000)
            for (endpoint in endpoints) {
                try {
                    // Because repeat is inline, this return leaves pollAudioTask directly with the
                    // finished result.
                    pollOnce(context, config, endpoint, tick, successStatuses, failureStatuses, capability, headers, onLog)?.let { return it }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    onLog("音频任务查询异常：${e.message}")
                }
            }
        }
        return AudioGenerateResult(false, error = "音频生成超时，请稍后在任务记录中查看")
    }

    /**
     * Returns null to mean "keep polling": on a non-2xx status, a non-JSON body, or a task that is
     * still running. 404/405 are skipped without a log line because another poll endpoint may be
     * the right one.
     */
    private fun pollOnce(
        context: Context, config: AudioApiConfig, endpoint: String, tick: Int,
        successStatuses: List<String>, failureStatuses: List<String>,
        capability: ModelCapability?, headers: Map<String, String>, onLog: (String) -> Unit
    ): AudioGenerateResult? {
        val req = Request.Builder().url(endpoint).get().applyHeaders(headers).build()
        client.newCall(req).execute().use { response ->
            val body = response.body?.string().orEmpty()
            Log.d(TAG, "poll ${response.code} $endpoint: ${body.take(1200)}")
            if (!response.isSuccessful) {
                if (response.code != 404 && response.code != 405) onLog("查询音频任务失败 HTTP ${response.code}")
                return null
            }
            val json = parseObject(body) ?: return null
            businessError(json)?.let { return AudioGenerateResult(success = false, error = it) }
            val wire = AudioCapabilityAdapter.inspectResponse(body, capability)
            // Audio that is present takes precedence over whatever status the task reports.
            extractAudioResult(context, config, wire, headers)?.let {
                onLog("语音生成完成")
                return it
            }
            val status = wire.status.lowercase()
            val progress = findProgress(json)
            // Status matching uses substrings. For example, "task_failed" contains "fail" and
            // counts as failure. Failure is checked before success, so a status that matches both
            // is treated as failed.
            val failed = failureStatuses.any { it.isNotBlank() && status.contains(it) } ||
                containsAny(status, "fail", "error", "cancel", "reject", "refund", "失败", "错误", "取消", "拒绝", "退款")
            val done = successStatuses.any { it.isNotBlank() && status.contains(it) }
            if (failed) return AudioGenerateResult(false, error = wire.error.ifBlank { extractError(body) })
            // Progress is shown as a percentage when one is found, for example 42 gives "42%";
            // otherwise the round number is shown, so tick 2 gives "#3".
            if (!wire.isFinal && !done) {
                onLog("音频生成中 ${if (progress >= 0) "$progress%" else "#${tick + 1}"}")
                return null
            }
            // A task that is final or marked done but carries no audio is reported as a failure.
            return AudioGenerateResult(false, error = wire.error.ifBlank { "音频任务已结束，但没有返回音频结果" })
        }
    }

    /**
     * Tries base64 audio first, then an audio URL. When base64 is present, the function returns on
     * that branch alone, so the URL is not used even if decoding fails.
     */
    private fun extractAudioResult(
        context: Context,
        config: AudioApiConfig,
        wire: AudioWireResult,
        headers: Map<String, String>
    ): AudioGenerateResult? {
        wire.audioBase64.takeIf { it.isNotBlank() }?.let { encoded ->
            return try {
                val file = newAudioFile(context)
                // Accepts both raw base64 and data URIs.
                val pure = encoded.substringAfter("base64,")
                file.writeBytes(Base64.decode(pure, Base64.DEFAULT))
                if (file.length() > 0L) {
                    AudioGenerateResult(true, file.absolutePath)
                } else {
                    file.delete()
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
        wire.audioUrl.takeIf { it.isNotBlank() }?.let { url ->
            val path = download(context, config, url, headers)
            if (path.isNotBlank()) return AudioGenerateResult(true, path)
        }
        return null
    }

    /**
     * Top-level keys are checked before the nested objects. A present but non-numeric key gives -1
     * straight away without searching deeper. {"data":{"percent":40}} gives 40.
     */
    private fun findProgress(json: JSONObject): Int {
        for (key in listOf("progress", "percent", "percentage")) if (json.has(key)) return json.optInt(key, -1)
        for (key in listOf("data", "result", "task")) {
            val nested = json.optJSONObject(key) ?: continue
            val progress = findProgress(nested)
            if (progress >= 0) return progress
        }
        return -1
    }

    /**
     * A code other than blank, "0" or "200", or success=false, counts as an error. A JSON null
     * code stringifies to "null", which is why that value is excluded too.
     * {"code":1001,"msg":"quota"} yields the code prefix followed by "quota".
     */
    private fun businessError(json: JSONObject): String? {
        val code = json.opt("code")?.toString().orEmpty()
        val hasError = (code.isNotBlank() && code !in setOf("0", "200", "null")) ||
            (json.has("success") && !json.optBoolean("success", true))
        if (!hasError) return null
        val message = json.optString("msg").ifBlank { json.optString("message") }.ifBlank { json.optString("error") }
            .ifBlank { "云端拒绝了音频请求" }
        val data = json.optJSONObject("data")
        // The detail is looked up under three keys in order, and is appended in parentheses only
        // when it differs from the message.
        val detail = data?.optString("详情").orEmpty().ifBlank { data?.optString("detail").orEmpty() }
            .ifBlank { data?.optString("message").orEmpty() }
        return buildString {
            if (code.isNotBlank()) append("云端服务错误 $code：")
            append(message)
            if (detail.isNotBlank() && detail != message) append("（$detail）")
        }
    }

    private fun containsAny(source: String, vararg words: String) = words.any { source.contains(it, ignoreCase = true) }
    /**
     * Keeps a key that already carries the Bearer prefix from being prefixed twice.
     */
    private fun authorization(key: String) = if (key.startsWith("Bearer ", true)) key else "Bearer $key"

    /**
     * The directory is created on demand. Names come from the current millisecond plus the
     * extension without any leading dot.
     */
    private fun newAudioFile(context: Context, extension: String = "mp3"): File {
        val dir = File(context.filesDir, "video_projects/audio").apply { mkdirs() }
        return File(dir, "speech_${System.currentTimeMillis()}.${extension.trimStart('.')}")
    }

    /**
     * Returns the saved file's absolute path, or an empty string on a failed status or an empty
     * body.
     */
    private fun download(
        context: Context,
        config: AudioApiConfig,
        url: String,
        headers: Map<String, String> = emptyMap()
    ): String {
        fun buildRequest(withAuthorization: Boolean): Request {
            val builder = Request.Builder().url(url).get()
            if (withAuthorization) {
                // When the caller passes headers, they replace the generated Authorization header
                // completely.
                builder.applyHeaders(headers.ifEmpty { mapOf("Authorization" to authorization(config.apiKey)) })
            }
            return builder.build()
        }

        // Try without credentials first; retry with them only when the server asks for auth.
        var response = client.newCall(buildRequest(false)).execute()
        // The first response is closed before retrying so its connection is released. The retry
        // happens only when there is a key to send.
        if ((response.code == 401 || response.code == 403) && config.apiKey.isNotBlank()) {
            response.close()
            response = client.newCall(buildRequest(true)).execute()
        }
        return response.use { res ->
            if (!res.isSuccessful) return@use ""
            val cleanUrl = url.substringBefore('?').lowercase()
            val ext = when {
                cleanUrl.endsWith(".wav") -> "wav"
                cleanUrl.endsWith(".aac") -> "aac"
                cleanUrl.endsWith(".m4a") -> "m4a"
                cleanUrl.endsWith(".ogg") -> "ogg"
                else -> "mp3"
            }
            val file = newAudioFile(context, ext)
            res.body?.byteStream()?.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
            // An empty file is deleted and reported as an empty path, so callers only need to
            // check for a blank string.
            if (file.length() > 0L) file.absolutePath else file.delete().let { "" }
        }
    }

    /**
     * Arrays, plain text and malformed bodies all give null.
     */
    private fun parseObject(raw: String): JSONObject? = try {
        JSONObject(raw)
    } catch (e: Exception) {
        null
    }

    /**
     * Pretty-prints with an indent of 2 and falls back to the raw text when it is not a JSON
     * object.
     */
    private fun prettyJson(raw: String): String = runCatching { JSONObject(raw).toString(2) }.getOrElse { raw }
    /**
     * Blank keys or values are skipped, so optional headers left empty are never sent. header()
     * replaces any earlier value with the same name.
     */
    private fun Request.Builder.applyHeaders(headers: Map<String, String>): Request.Builder = apply {
        headers.forEach { (key, value) -> if (key.isNotBlank() && value.isNotBlank()) header(key, value) }
    }

    /**
     * Records the reply's shape as its sorted key names, for example {"status":..,"data":..} gives
     * "data,status". A null object gives an empty string.
     */
    private fun JSONObject?.sortedKeys(): String {
        return this?.keys()?.asSequence()?.toList()?.sorted()?.joinToString(",").orEmpty()
    }

    /**
     * Prefers error.message, then a string error, then message or msg, then the first 300
     * characters of the raw text. Non-JSON text falls back to its first 300 characters or a
     * default message.
     */
    private fun extractError(raw: String): String {
        return try {
            val json = JSONObject(raw)
            when (val e = json.opt("error")) {
                is JSONObject -> e.optString("message").ifBlank { e.toString() }
                is String -> e
                else -> json.optString("message").ifBlank { json.optString("msg") }.ifBlank { raw.take(300) }
            }
        } catch (e: Exception) {
            raw.take(300).ifBlank { "云端未返回错误详情" }
        }
    }
}
