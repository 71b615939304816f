/*
 * Uploads a person image and a reference video to a remote relay server as one multipart job,
 * polls that job until it ends, and can cancel it. All three network calls run on the IO
 * dispatcher over one shared OkHttp client, and each reads the base URL, activation receipt and
 * device id from PreferencesManager. submit returns a stored task id carrying a prefix; poll and
 * cancel take that id back, strip the prefix to get the server job id, and derive the workflow key
 * from it. Billing figures from parsed responses are cached per stored task id for billingForTask.
 * Every call returns a success flag paired with a value or a user-facing message.
 */
package com.calsatec.data

import android.content.Context
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONObject

/**
 * As a singleton, its client and billing cache are shared by every caller for the life of the
 * process.
 */
object RemoteMotionRelay {
    const val CLOUD_API_ID = "huiyu-cloud-motion"
    /**
     * storedTaskId adds one of the two prefixes, and upstreamJobId strips them.
     */
    private const val TASK_PREFIX = ""
    const val YOUYUN_API_ID = "youyun-motion-workflow"
    private const val YOUYUN_TASK_PREFIX = ""
    /**
     * Preference key under which submit, poll and cancel all read the activation receipt.
     */
    private const val RECEIPT_PREF = "activation_receipt"

    const val CLOUD_PROVIDER = ""
    const val CLOUD_MODEL = ""
    const val YOUYUN_PROVIDER = ""
    const val YOUYUN_MODEL = ""

    /**
     * The write and call timeouts bound the upload; a whole request, upload included, is abandoned
     * after 12 minutes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.MINUTES)
        .callTimeout(12, TimeUnit.MINUTES)
        .build()

    /**
     * Concurrent because submit, poll and cancel write it from IO threads; entries are replaced on
     * each update and never removed here.
     */
    private val billingSnapshots = ConcurrentHashMap<String, MotionBillingSnapshot>()

    /**
     * Removes the listed labels from server and exception messages before they reach the user; the
     * last three replacements ignore case.
     */
    fun userFacingText(value: String): String = value
        .replace("优云智算动作迁移", "")
        .replace("优云智算工作流", "")
        .replace("", "")
        .replace("绘语云端动作迁移", "")
        .replace("绘语云端工作流", "")
        .replace("", "")
        .replace("AIGate", "", ignoreCase = true)
        .replace("CompShare", "", ignoreCase = true)
        .replace("", "", ignoreCase = true)

    fun isCloudTask(taskId: String): Boolean = taskId.startsWith(TASK_PREFIX) || taskId.startsWith(YOUYUN_TASK_PREFIX)

    fun isYouyunTask(taskId: String): Boolean = taskId.startsWith(YOUYUN_TASK_PREFIX)

    /**
     * True only for the two built-in API id constants.
     */
    fun isBuiltInCloudApi(apiId: String): Boolean = apiId == CLOUD_API_ID || apiId == YOUYUN_API_ID

    /**
     * The default key takes TASK_PREFIX; only the one key compared here takes YOUYUN_TASK_PREFIX,
     * and workflowKeyForTask maps a stored id back the same way.
     */
    fun storedTaskId(jobId: String, workflowKey: String = "aigate"): String {
        return if (workflowKey == "") "$YOUYUN_TASK_PREFIX$jobId" else "$TASK_PREFIX$jobId"
    }

    /**
     * The second prefix is stripped first, then TASK_PREFIX, each at most once.
     */
    private fun upstreamJobId(taskId: String): String = taskId.removePrefix(YOUYUN_TASK_PREFIX).removePrefix(TASK_PREFIX)

    private fun workflowKeyForTask(taskId: String): String = if (isYouyunTask(taskId)) "" else "aigate"

    /**
     * Null until a response for this stored task id has been recorded.
     */
    fun billingForTask(taskId: String): MotionBillingSnapshot? = billingSnapshots[taskId]

    /**
     * The whole snapshot is replaced, so missing fields become 0.0 or an empty status: a response
     * holding only chargedCredits 2 gives reserved 0.0 and charged 2.0.
     */
    private fun updateBilling(taskId: String, json: JSONObject) {
        billingSnapshots[taskId] = MotionBillingSnapshot(
            reservedCredits = json.optDouble("reservedCredits", 0.0),
            chargedCredits = json.optDouble("chargedCredits", 0.0),
            refundedCredits = json.optDouble("refundedCredits", 0.0),
            balanceCredits = json.optDouble("balanceCredits", 0.0),
            billingStatus = json.optString("billingStatus")
        )
    }

    /**
     * Returns true with the stored task id, or false with a message; onLog is called on IO
     * threads, including from inside the upload.
     */
    suspend fun submit(
        context: Context,
        preferences: PreferencesManager,
        personImageUri: Uri,
        referenceVideoUri: Uri,
        prompt: String,
        ratio: String,
        resolution: String,
        motionMode: String = "视频替换人物",
        personCount: Int = 1,
        sourceDurationMs: Long,
        workflowKey: String = "aigate",
        onLog: (String) -> Unit
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val base = preferences.remoteContentUrl.trim().trimEnd(*charArrayOf())
        val receipt = preferences.prefs.getString(RECEIPT_PREF, "").orEmpty()
        // Both checks fail before any file is opened or any request is sent.
        if (!base.startsWith("https://", ignoreCase = true)) return@withContext false to "绘语控制服务器地址无效"
        if (receipt.isBlank()) return@withContext false to "授权凭证不可用，请重新激活或联网刷新授权"

        // A null or blank type from the resolver falls back to a default MIME type.
        val personMime = context.contentResolver.getType(personImageUri).orEmpty().ifBlank { "image/jpeg" }
        val videoMime = context.contentResolver.getType(referenceVideoUri).orEmpty().ifBlank { "video/mp4" }
        // These counters are captured by the one progress lambda that both bodies share, so
        // uploaded counts bytes across both files.
        var uploaded = 0L
        var lastLoggedBytes = 0L
        var lastLoggedAt = System.nanoTime()
        val uploadStartedAt = System.nanoTime()
        // An unknown length counts as -1, so the sum can be zero or negative.
        val totalBytes = imageBodyLength(context, personImageUri) + imageBodyLength(context, referenceVideoUri)
        // Logs upload progress at most every 5 MB or every 5 seconds.
        val uploadProgress: (Long) -> Unit = { bytesWritten ->
            uploaded += bytesWritten
            val now = System.nanoTime()
            val seconds = (now - uploadStartedAt) / 1_000_000_000L
            val bytesReady = uploaded - lastLoggedBytes >= 5L * 1024L * 1024L
            val timeReady = now - lastLoggedAt >= 5_000_000_000L
            if (bytesReady || timeReady) {
                // The total is shown only when the summed length is positive.
                val totalText = if (totalBytes > 0L) "/ ${formatBytes(totalBytes)}" else ""
                // seconds is whole elapsed seconds by integer division: 5.9e9 ns gives 5.
                onLog("正在上传素材：${formatBytes(uploaded)}$totalText$seconds")
                // Resetting both markers makes the next log wait from this point: after logging at
                // 5 MB, the next comes at 10 MB unless 5 seconds pass first.
                lastLoggedBytes = uploaded
                lastLoggedAt = now
            }
        }
        // The bodies only stream when OkHttp writes the request during execute.
        val personBody = ContentUriRequestBody(context, personImageUri, personMime, uploadProgress)
        val videoBody = ContentUriRequestBody(context, referenceVideoUri, videoMime, uploadProgress)
        onLog("正在上传人物图片和参考动作视频到绘语服务器...")

        // personCount is clamped to 1..10 (0 becomes 1, 12 becomes 10) and a negative duration
        // becomes 0.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("licenseReceipt", receipt)
            .addFormDataPart("deviceId", preferences.deviceId)
            .addFormDataPart("prompt", prompt)
            .addFormDataPart("ratio", ratio)
            .addFormDataPart("resolution", resolution)
            .addFormDataPart("motionMode", motionMode)
            .addFormDataPart("personCount", personCount.coerceIn(1, 10).toString())
            .addFormDataPart("sourceDurationMs", sourceDurationMs.coerceAtLeast(0L).toString())
            .addFormDataPart("workflowKey", workflowKey)
            .addFormDataPart("personImage", "person.jpg", personBody)
            .addFormDataPart("referenceVideo", "motion.mp4", videoBody)
            .build()
        val request = Request.Builder()
            .url("$base/api/v1/motion-relay/jobs")
            .post(multipart)
            .header("Accept", "application/json")
            .build()
        // execute blocks through the whole upload; any exception, such as a timeout or a failing
        // body write, becomes a failure carrying its message.
        val response = runCatching { client.newCall(request).execute() }.getOrElse {
            return@withContext false to userFacingText(it.message ?: "动作迁移服务器连接失败")
        }
        response.use {
            val raw = runCatching { it.body?.string().orEmpty() }
                .getOrElse { error -> return@withContext false to userFacingText(error.message ?: "动作迁移服务器连接失败") }
            // Null when the body is not a JSON object.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (!it.isSuccessful) {
                // On an HTTP error, message is preferred, then error; if neither exists or the
                // body is not JSON, the code and the first 240 characters of the body are shown.
                val message = runCatching { JSONObject(raw).optString("message").ifBlank { JSONObject(raw).optString("error") } }.getOrNull()
                return@withContext false to userFacingText(message.orEmpty().ifBlank { "动作迁移任务提交失败 HTTP ${it.code}: ${raw.take(240)}" })
            }
            val jobId = json?.optString("jobId").orEmpty()
            if (jobId.isBlank()) return@withContext false to "动作迁移服务器未返回任务 ID"
            // Billing is keyed by the stored id, the same key poll and cancel use.
            val storedJobId = storedTaskId(jobId, workflowKey)
            json?.let { updateBilling(storedJobId, it) }
            onLog("素材上传完成，正在提交到云端工作流...")
            onLog("云端任务已创建：$jobId")
            onLog("工作流会根据参考视频时长自动适配帧数，并保留参考视频音轨")
            // The stored id, not the raw job id, is returned; poll and cancel expect it.
            return@withContext true to storedJobId
        }
    }

    /**
     * Makes up to 2400 attempts 3 seconds apart, about two hours of waiting plus request time, and
     * returns true with the result URL only on completed.
     */
    suspend fun poll(
        preferences: PreferencesManager,
        taskId: String,
        onProgress: (Float, String) -> Unit,
        onLog: ((String) -> Unit)? = null
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val base = preferences.remoteContentUrl.trim().trimEnd(*charArrayOf())
        val receipt = preferences.prefs.getString(RECEIPT_PREF, "").orEmpty()
        val jobId = upstreamJobId(taskId)
        if (jobId.isBlank()) return@withContext false to "云端动作迁移任务 ID 无效"
        var lastMessage = ""
        // index only throttles the disconnection log.
        repeat(2400) { index ->
            val response = runCatching {
                val request = Request.Builder()
                    .url("$base/api/v1/motion-relay/jobs/$jobId")
                    .get()
                    .header("Accept", "application/json")
                    .header("X-Huiyu-License", receipt)
                    .header("X-Huiyu-Device", preferences.deviceId)
                    // Its header name is blank and no file holds it; OkHttp rejects a blank name.
                    // .header("", workflowKeyForTask(taskId))
                    .build()
                client.newCall(request).execute()
            }.getOrNull()
            if (response == null) {
                // Logs on the first attempt and every tenth (index 9, 19, ...), whether or not the
                // earlier attempts failed.
                if (index == 0 || (index + 1) % 10 == 0) {
                    onLog?.invoke("云端任务查询暂时断线，稍后自动继续")
                }
            } else {
                response.use {
                    // A body cut off while reading counts as a dropped query, and polling goes on.
                    val raw = runCatching { it.body?.string().orEmpty() }.getOrNull() ?: return@use
                    if (!it.isSuccessful) {
                        // Only 401, 403 and 404 end polling; other error codes, such as 500, are
                        // retried after the delay.
                        if (it.code in setOf(401, 403, 404)) return@withContext false to userFacingText("${it.code}: ${raw.take(240)}")
                        return@use
                    }
                    val json = runCatching { JSONObject(raw) }.getOrNull()
                    // Lowercasing lets COMPLETED or Completed match.
                    val status = json?.optString("status").orEmpty().lowercase()
                    json?.let { updateBilling(taskId, it) }
                    // A body that is not JSON still reports progress 0 with the default text.
                    val message = json?.optString("message").orEmpty().ifBlank { "云端生成处理中" }
                    val clean = userFacingText(message)
                    // Progress is clamped to 0..1: 1.3 reports 1.0 and a missing value reports 0.
                    onProgress((json?.optDouble("progress", 0.0)?.toFloat() ?: 0f).coerceIn(0f, 1f), clean)
                    // onProgress fires on each attempt, but a log line appears only when the text
                    // changes.
                    if (clean != lastMessage) {
                        onLog?.invoke(clean)
                        lastMessage = clean
                    }
                    // Any other status, including unknown ones, falls through to the delay and
                    // keeps polling.
                    when (status) {
                        "completed" -> {
                            val output = json?.optString("resultUrl").orEmpty()
                            if (output.isBlank()) return@withContext false to "云端任务完成但没有视频地址"
                            return@withContext true to resolveResultUrl(base, output)
                        }
                        "cancelled" -> return@withContext false to ""
                        "failed" -> return@withContext false to userFacingText(json?.optString("error").orEmpty().ifBlank { "云端动作迁移任务失败" })
                    }
                }
            }
            // Every attempt, failed or not, waits here before the next.
            delay(3_000)
        }
        false to "云端动作迁移等待超时，可稍后在生成历史中继续查询"
    }

    /**
     * A blank job id counts as success; a non-HTTPS base or blank receipt fails with an empty
     * message.
     */
    suspend fun cancel(
        preferences: PreferencesManager,
        taskId: String
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val base = preferences.remoteContentUrl.trim().trimEnd(*charArrayOf())
        val receipt = preferences.prefs.getString(RECEIPT_PREF, "").orEmpty()
        val jobId = upstreamJobId(taskId)
        if (jobId.isBlank()) return@withContext true to ""
        if (!base.startsWith("https://", ignoreCase = true) || receipt.isBlank()) return@withContext false to ""
        val response = runCatching {
            // The workflow key travels as a query parameter.
            val request = Request.Builder()
                .url("$base/api/v1/motion-relay/jobs/$jobId/cancel?workflowKey=${workflowKeyForTask(taskId)}")
                .post("".toRequestBody("application/json".toMediaType()))
                .header("Accept", "application/json")
                .header("X-Huiyu-License", receipt)
                .header("X-Huiyu-Device", preferences.deviceId)
                // The workflow key goes in the query; its header's name is blank (see poll).
                // .header("", workflowKeyForTask(taskId))
                .build()
            client.newCall(request).execute()
        }.getOrElse { return@withContext false to (it.message ?: "") }
        response.use {
            val raw = runCatching { it.body?.string().orEmpty() }.getOrElse { error -> return@withContext false to (error.message ?: "") }
            if (!it.isSuccessful) {
                // Only message is read; without it the status code alone becomes the text.
                val message = runCatching { JSONObject(raw).optString("message") }.getOrNull().orEmpty()
                return@withContext false to userFacingText(message.ifBlank { "${it.code}" })
            }
            val json = runCatching { JSONObject(raw) }.getOrNull()
            json?.let { updateBilling(taskId, it) }
            true to ""
        }
    }

    /**
     * A value starting with a slash, such as /files/a.mp4, is appended to base; anything else is
     * returned unchanged.
     */
    private fun resolveResultUrl(base: String, value: String): String = if (value.startsWith("/")) "$base$value" else value

    /**
     * Streams a content URI into the request without loading it into memory, reporting each
     * written chunk; each writeTo opens a fresh stream.
     */
    private class ContentUriRequestBody(
        private val context: Context,
        private val uri: Uri,
        private val mimeType: String,
        private val onBytesWritten: ((Long) -> Unit)? = null
    ) : RequestBody() {
        /**
         * Null when mimeType cannot be parsed, so the part carries no content type.
         */
        override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()
        /**
         * -1 tells OkHttp the length is unknown, including when the descriptor cannot be opened.
         */
        override fun contentLength(): Long {
            return runCatching {
                context.contentResolver.openAssetFileDescriptor(uri, "")?.use { it.length } ?: -1L
            }.getOrDefault(-1L)
        }
        override fun writeTo(sink: BufferedSink) {
            // A null stream throws, and submit's runCatching turns that into a failure message.
            context.contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Each chunk of up to 8 KiB is reported after it reaches the sink.
                    sink.write(buffer, 0, count)
                    onBytesWritten?.invoke(count.toLong())
                }
            } ?: throw IllegalArgumentException("无法读取所选素材")
        }
    }

    /**
     * Same lookup as contentLength: -1 when unknown or on any failure.
     */
    private fun imageBodyLength(context: Context, uri: Uri): Long {
        return runCatching {
            context.contentResolver.openAssetFileDescriptor(uri, "")?.use { it.length } ?: -1L
        }.getOrDefault(-1L)
    }

    /**
     * Integer division truncates: 3000 bytes gives 2 and 1,572,864 bytes gives 1.
     */
    private fun formatBytes(value: Long): String {
        if (value < 1024L * 1024L) return "${value / 1024L}"
        return "${value / (1024L * 1024L)}"
    }
}
