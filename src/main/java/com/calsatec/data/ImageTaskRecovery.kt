/*
 * Recovers the result of an image generation that was already submitted by polling the service's
 * task list and task detail endpoints, without submitting again. recover builds an authenticated
 * client and derives the versioned API prefix from the base URL. It then repeatedly fetches the
 * task list and keeps tasks whose prompt, model and creation time match. For each match it either
 * reads an image straight from the task or passes the task id to pollTaskDetail. Both loops
 * measure from one start time, so the six-minute limit bounds the whole recovery, and every
 * outcome is a flag paired with an image (URL or data URI) or a message.
 */
package com.calsatec.data

import com.calsatec.model.ApiConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ImageTaskRecovery {
    /**
     * Overall deadline, measured from the start of recover and also checked inside pollTaskDetail.
     */
    private const val MAX_RECOVERY_WAIT_MS = 6 * 60 * 1000L
    private const val LIST_POLL_INTERVAL_MS = 5_000L
    /**
     * At five seconds apart, twelve rounds span about a minute of list polling, unless detail
     * polling or the deadline ends recovery sooner.
     */
    private const val LIST_POLL_ATTEMPTS = 12
    /**
     * Tasks created up to two minutes before submittedAt still count as matches.
     */
    private const val TASK_TIME_TOLERANCE_MS = 2 * 60 * 1000L

    /**
     * submittedAt must be in epoch milliseconds, because taskTimestamp converts task times to
     * milliseconds before comparing.
     */
    suspend fun recover(
        config: ApiConfig,
        prompt: String,
        submittedAt: Long,
        onLog: ((String) -> Unit)? = null,
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val baseUrl = config.baseUrl.trim().trimEnd('/')
        // An invalid URL fails at once, before any network request.
        val base = baseUrl.toHttpUrlOrNull() ?: return@withContext (false to "云端服务地址无效")
        val client = buildClient(config.apiKey)
        val versionRegex = Regex("""^(.*/v\d+)(?:/.*)?$""", RegexOption.IGNORE_CASE)
        // For example, a base path "/api/v2/chat" gives "/api/v2", while "/" has no version
        // segment and falls back to "/v1".
        val versionPrefix = versionRegex.find(base.encodedPath)?.groupValues?.getOrNull(1).orEmpty().ifBlank { "/v1" }
        // Both the trailing-slash and plain forms are tried, each asking for up to 50 tasks.
        val taskRoots = listOf(
            base.newBuilder().encodedPath("$versionPrefix/tasks/").query("limit=50").build(),
            base.newBuilder().encodedPath("$versionPrefix/tasks").query("limit=50").build(),
        ).distinct()

        onLog?.invoke("开始从云端任务记录恢复结果，不会重新提交生成")
        val startedAt = System.currentTimeMillis()
        val normalizedPrompt = normalizePrompt(prompt)
        // Set once any list request returns a 2xx body; it drives both the early exit and the
        // final message.
        var listApiSeen = false

        repeat(LIST_POLL_ATTEMPTS) { attempt ->
            for (root in taskRoots) {
                // Only the first round logs HTTP errors; later rounds stay quiet. A failing root
                // is skipped.
                val body = requestJson(client, root, onLog, attempt > 0) ?: continue
                listApiSeen = true
                // A body that does not parse is skipped, but the endpoint still counts as seen.
                val json = runCatching { JSONTokener(body).nextValue() }.getOrNull() ?: continue
                val candidates = collectTaskObjects(json)
                    .filter { task ->
                        val taskPrompt = findStringDeep(task, setOf("prompt", "input_prompt"))
                        val taskModel = findStringDeep(task, setOf("model", "model_name", "model_id"))
                        val createdAt = taskTimestamp(task)
                        // With submittedAt 1,700,000,000,000, a task created 50 s earlier passes,
                        // one created 3 min earlier fails, and one with no timestamp (0) passes. A
                        // blank task model also passes.
                        normalizePrompt(taskPrompt) == normalizedPrompt &&
                            (taskModel.isBlank() || taskModel.equals(config.selectedModel, ignoreCase = true)) &&
                            (createdAt == 0L || createdAt >= submittedAt - TASK_TIME_TOLERANCE_MS)
                    }
                    .sortedByDescending { taskTimestamp(it) }

                for (task in candidates) {
                    // An image already embedded in the list entry is returned without a detail
                    // request.
                    extractImageResult(task)?.let { return@withContext true to it }
                    val taskId = findStringDeep(task, setOf("task_id", "taskId", "id"))
                    if (taskId.isNotBlank()) {
                        onLog?.invoke("已匹配云端任务 $taskId，开始查询结果")
                        // This can block for minutes; a null result moves on to the next
                        // candidate.
                        val resultUrl = pollTaskDetail(client, base, versionPrefix, taskId, startedAt, onLog)
                        if (resultUrl != null) return@withContext true to resultUrl
                    }
                }
            }
            // If no root gave a 2xx response in the first round, recovery gives up without further
            // polling.
            if (attempt == 0 && !listApiSeen) {
                return@withContext false to "当前云端服务不支持从 App 找回旧的同步图片任务；本次没有重新提交生成"
            }
            // Progress is logged on rounds 1, 4, 8 and 12 only.
            if (attempt == 0 || (attempt + 1) % 4 == 0) onLog?.invoke("恢复查询 #${attempt + 1}: 暂未发现对应结果，继续等待")
            // Checked after each round, so a round that includes long detail polling can end
            // recovery here.
            if (System.currentTimeMillis() - startedAt >= MAX_RECOVERY_WAIT_MS) {
                return@withContext false to "云端任务查询已等待超时，可稍后再次点击“继续查询”"
            }
            delay(LIST_POLL_INTERVAL_MS)
        }

        // Reached only when all twelve rounds finish without a result and before the deadline.
        false to if (listApiSeen) {
            "任务记录接口可用，但暂未找到与本次提示词和模型匹配的图片"
        } else {
            "平台未开放兼容的任务查询接口，无法自动找回同步响应"
        }
    }

    /**
     * Polls one task every three seconds, up to 120 times. It returns the first image found, or
     * null on a failure status, the shared deadline, or exhausted attempts.
     */
    internal suspend fun pollTaskDetail(
        client: OkHttpClient,
        base: HttpUrl,
        versionPrefix: String,
        taskId: String,
        recoveryStartedAt: Long,
        onLog: ((String) -> Unit)?,
    ): String? {
        // query(null) clears any query string carried over from the base URL.
        val url = base.newBuilder().encodedPath("$versionPrefix/tasks/$taskId").query(null).build()
        repeat(120) { attempt ->
            val body = requestJson(client, url, onLog, quietHttpErrors = true)
            if (body != null) {
                val json = runCatching { JSONTokener(body).nextValue() }.getOrNull()
                extractImageResult(json)?.let { return it }
                // The first status or state value anywhere in the response is used, even one from
                // a nested object.
                val status = findStringDeep(json, setOf("status", "state")).lowercase()
                onLog?.invoke("恢复查询 #${attempt + 1}: ${status.ifBlank { "处理中" }}")
                // Only these statuses stop polling, and they stop it only for this task. Blank or
                // other statuses, and failed requests, keep waiting.
                if (status in setOf("failed", "error", "cancelled", "canceled")) return null
            }
            if (System.currentTimeMillis() - recoveryStartedAt > MAX_RECOVERY_WAIT_MS) return null
            delay(3_000L)
        }
        return null
    }

    /**
     * Returns the body of a 2xx response, which may be empty, and null otherwise. Network
     * exceptions are logged even when quietHttpErrors is set.
     */
    internal fun requestJson(
        client: OkHttpClient,
        url: HttpUrl,
        onLog: ((String) -> Unit)?,
        quietHttpErrors: Boolean = false,
    ): String? = try {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (!quietHttpErrors) onLog?.invoke("任务查询 ${url.encodedPath} HTTP ${response.code}")
                null
            } else body
        }
    } catch (e: Exception) {
        onLog?.invoke("任务查询网络异常: ${e.message}")
        null
    }

    /**
     * For example, {"data":{"items":[{…},{…}]}} descends through data and items and returns the
     * two item objects. Nesting deeper than 8 levels yields nothing.
     */
    private fun collectTaskObjects(node: Any?, depth: Int = 0): List<JSONObject> {
        if (depth > 8) return emptyList()
        return when (node) {
            is JSONArray -> {
                val items = mutableListOf<JSONObject>()
                for (i in 0 until node.length()) {
                    val item = node.opt(i)
                    if (item is JSONObject) items.add(item) else items.addAll(collectTaskObjects(item, depth + 1))
                }
                items
            }
            is JSONObject -> {
                listOf("tasks", "items", "results", "records", "data").forEach { key ->
                    val found = collectTaskObjects(node.opt(key), depth + 1)
                    // The first wrapper key that yields tasks wins, and later keys are ignored.
                    if (found.isNotEmpty()) return found
                }
                // An object without a recognised wrapper counts as a task only if it has id or
                // task_id.
                if (node.has("id") || node.has("task_id")) listOf(node) else emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * Searches in priority order: base64 fields, then http(s) URL fields, then nested containers
     * depth-first, up to 10 levels.
     */
    private fun extractImageResult(node: Any?, depth: Int = 0): String? {
        if (depth > 10) return null
        when (node) {
            is JSONObject -> {
                listOf("b64_json", "base64", "image_base64").forEach { key ->
                    val value = node.optString(key).trim()
                    // Skips the literal text null as well as blanks.
                    if (value.isNotBlank() && value != "null") {
                        // Bare base64 such as "abc" becomes "data:image/png;base64,abc"; an
                        // existing data URI is kept as is.
                        return if (value.startsWith("data:image/", ignoreCase = true)) value else "data:image/png;base64,$value"
                    }
                }
                listOf("result_url", "output_url", "image_url", "file_url", "url").forEach { key ->
                    val value = node.optString(key).trim()
                    // Values that are not absolute http(s) URLs, such as relative paths, are
                    // ignored here.
                    if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) return value
                }
                listOf("result", "output", "outputs", "artifacts", "images", "data", "response").forEach { key ->
                    extractImageResult(node.opt(key), depth + 1)?.let { return it }
                }
            }
            is JSONArray -> for (i in 0 until node.length()) extractImageResult(node.opt(i), depth + 1)?.let { return it }
        }
        return null
    }

    /**
     * Direct keys are checked in the given order before any child is searched. The first non-blank
     * match at any depth up to 8 is returned, and "" if there is none.
     */
    private fun findStringDeep(node: Any?, keys: Set<String>, depth: Int = 0): String {
        if (depth > 8) return ""
        return when (node) {
            is JSONObject -> {
                keys.firstNotNullOfOrNull { key -> node.optString(key).trim().takeIf { it.isNotBlank() && it != "null" } }
                    ?: node.keys().asSequence().firstNotNullOfOrNull { key ->
                        findStringDeep(node.opt(key), keys, depth + 1).takeIf { it.isNotBlank() }
                    }
                    ?: ""
            }
            is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { i ->
                findStringDeep(node.opt(i), keys, depth + 1).takeIf { it.isNotBlank() }
            } ?: ""
            else -> ""
        }
    }

    // Values below 10^10 are taken as seconds and converted to milliseconds.
    private fun taskTimestamp(task: JSONObject): Long = listOf("created_at", "createdAt", "created", "timestamp", "updated_at")
        .firstNotNullOfOrNull { key -> task.optLong(key, 0L).takeIf { it > 0L } }
        ?.let { if (it < 10_000_000_000L) it * 1000L else it }
        ?: 0L

    /**
     * For example, " a  \n b " becomes "a b", so line breaks and spacing differences do not
     * prevent a match.
     */
    private fun normalizePrompt(value: String): String = value.trim().replace(Regex("\\s+"), " ")

    /**
     * Adds the bearer token to every request, uses HTTP/1.1 only, keeps no idle pooled
     * connections, and does not retry failed connections.
     */
    private fun buildClient(apiKey: String): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $apiKey")
                    .header("Connection", "close")
                    .build(),
            )
        }
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
}
