/*
 * Sends storyboard shots to a remote video relay service and tracks the resulting jobs. submit
 * reads the stored activation receipt and uploads each selected reference asset through
 * uploadAsset, which shrinks images with compactImage. It then posts a job whose content pairs a
 * text prompt with the public URLs returned for the uploads. The job id that submit returns is
 * later passed to poll or cancel. poll maps the server's status, progress and result URL, found by
 * extractVideoResultUrl, onto a pending, completed or failed result. Every request goes through
 * the one shared client, and submit, poll and cancel run their network work on the IO dispatcher.
 */
package com.calsatec.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoReferenceAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 内置视频模型任务中继客户端。
 */
object RemoteVideoRelay {
    private const val PREFIX = ""
    /**
     * Preference key holding the activation receipt; submit and poll read it, cancel does not.
     */
    private const val RECEIPT_PREF = "activation_receipt"

    /**
     * This client is shared by job creation, polling, cancellation and asset uploads, so these
     * timeouts apply to all of them.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Tests for PREFIX, which submit prepends to every relay job id; cancel uses this test to skip
     * ids that did not come from submit.
     */
    fun isTask(taskId: String): Boolean = taskId.startsWith(PREFIX)

    /** 在 JSON 中递归查找视频结果地址，最多深入 6 层。 */
    private fun extractVideoResultUrl(value: Any?, depth: Int = 0): String {
        // The depth limit bounds recursion on deeply nested JSON, and JSONObject.NULL is treated
        // like null, so a JSON null yields an empty result.
        if (depth > 6 || value == null || value === JSONObject.NULL) return ""
        return when (value) {
            is String -> value.trim()
                .takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }
                .orEmpty()
            is JSONArray -> (0 until value.length()).asSequence()
                .map { extractVideoResultUrl(value.opt(it), depth + 1) }
                .firstOrNull { it.isNotBlank() }
                .orEmpty()
            is JSONObject -> {
                listOf("resultUrl", "result_url", "videoUrl", "video_url", "downloadUrl", "download_url", "url")
                    .asSequence()
                    .map { value.optString(it).trim() }
                    .firstOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) }
                    ?.let { return it }
                listOf("resultUrls", "result_urls", "data", "result", "output", "task", "content")
                    .asSequence()
                    .map { extractVideoResultUrl(value.opt(it), depth + 1) }
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
            }
            else -> ""
        }
    }

    /**
     * Returns a failed VideoSubmitResult without posting a job if the receipt is missing or any
     * upload fails. On success the result carries the prefixed task id and the job URL.
     */
    suspend fun submit(
        preferences: PreferencesManager,
        config: MotionApiConfig,
        shot: StoryboardShot,
        assets: List<VideoReferenceAsset>,
        onLog: (String) -> Unit,
    ): VideoSubmitResult = withContext(Dispatchers.IO) {
        val base = preferences.remoteContentUrl.trimEnd(*charArrayOf())
        val receipt = preferences.prefs.getString(RECEIPT_PREF, "").orEmpty()
        // Without a receipt nothing is uploaded or sent.
        if (receipt.isBlank()) return@withContext VideoSubmitResult(
            false,
            error = "授权凭证不可用，请重新激活",
        )

        // 参考素材先上传到中继，再把返回的公开地址放入请求内容。
        val prompt = listOf(shot.visualPrompt, shot.action, shot.dialogue, shot.narration)
            .filter { it.isNotBlank() }.joinToString("\n")
        // The text part always comes first in content, followed by one entry per uploaded asset in
        // mediaAssets order.
        val arrearContent = JSONArray().put(JSONObject().put("type", "text").put("text", prompt))
        // 图片最多 9 张，视频/音频各 3 段，其余素材排在后面；去重后合计最多 12 个。
        val mediaAssets = buildList {
            // Worked example: with 10 images, 4 videos and 2 first-frame assets, the list holds 9
            // + 3 + 2 = 14 entries, and take(12) drops both first-frame assets because other roles
            // sit last. distinctBy keeps the first asset seen for each id.
            addAll(assets.filter { it.role.equals("reference_image", true) }.take(9))
            addAll(assets.filter { it.role.equals("reference_video", true) }.take(3))
            addAll(assets.filter { it.role.equals("reference_audio", true) }.take(3))
            addAll(assets.filter {
                !it.role.equals("reference_image", true) &&
                    !it.role.equals("reference_video", true) &&
                    !it.role.equals("reference_audio", true)
            })
        }.distinctBy { it.id }.take(12)
        for ((idx, asset) in mediaAssets.withIndex()) {
            onLog("正在上传参考素材 ${idx + 1}/${mediaAssets.size}")
            // The first failed upload ends submit, and any assets already uploaded are left out of
            // every job.
            val uploaded = uploadAsset(base, receipt, preferences.deviceId, asset).getOrElse {
                return@withContext VideoSubmitResult(false, error = it.message ?: "参考素材上传失败")
            }
            // Matching ignores case and accepts hyphen or underscore spellings; any other role,
            // including unknown ones, is sent as reference_image.
            val role = when (asset.role.lowercase()) {
                "first-frame", "first_frame" -> "first_frame"
                "last-frame", "last_frame" -> "last_frame"
                "reference_video" -> "reference_video"
                "reference_audio" -> "reference_audio"
                else -> "reference_image"
            }
            // The entry type follows the MIME type from the upload response, not the role. So a
            // reference_audio asset reported as video/mp4 is sent as video_url with role
            // reference_audio.
            val type = when {
                uploaded.mimeType.startsWith("video/") -> "video_url"
                uploaded.mimeType.startsWith("audio/") -> "audio_url"
                else -> "image_url"
            }
            arrearContent.put(JSONObject().put("type", type).put(type, JSONObject().put("url", uploaded.url)).put("role", role))
        }
        // billingModelKey falls back to config.id when it is blank. Duration is clamped to 1..60,
        // so 90 becomes 60 and 0 becomes 1.
        val requestBody = JSONObject()
            .put("licenseReceipt", receipt)
            .put("deviceId", preferences.deviceId)
            .put("builtInModelKey", config.billingModelKey.ifBlank { config.id })
            .put(
                "requestBody",
                JSONObject().put("content", arrearContent)
                    .put("resolution", shot.resolution.uppercase().ifBlank { "" })
                    .put("duration", shot.durationSeconds.coerceIn(1, 60))
                    .put("ratio", shot.ratio.ifBlank { "16:9" })
                    .put("use_context_ir", config.builtInVideoPromptOptimization)
                    .put("aigc_watermark", false),
            )

        // A thrown network error becomes a failed result carrying the exception message.
        val response = runCatching {
            client.newCall(
                Request.Builder()
                    .url("$base/api/v1/video-relay/jobs")
                    .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
                    .build(),
            ).execute()
        }.getOrElse { return@withContext VideoSubmitResult(false, error = it.message ?: "") }
        response.use {
            val body = it.body?.string().orEmpty()
            // The error text is the body's message field, else its error field. A body that is not
            // JSON falls back to the HTTP status code.
            if (!it.isSuccessful) return@withContext VideoSubmitResult(
                false,
                error = runCatching { JSONObject(body).optString("message").ifBlank { JSONObject(body).optString("error") } }
                    .getOrDefault("${it.code}"),
            )
            // The id falls back to jobId. A body that cannot be parsed gives a blank id and
            // therefore a failed result.
            val taskId = runCatching {
                JSONObject(body).optString("").ifBlank { JSONObject(body).optString("jobId") }
            }.getOrDefault("")
            if (taskId.isBlank()) return@withContext VideoSubmitResult(false, error = "")
            onLog("${config.selectedModel.ifBlank { config.name.ifBlank { "" } }}云端任务已创建")
            // poll and cancel strip PREFIX with removePrefix before building the job URL from the
            // id.
            VideoSubmitResult(true, PREFIX + taskId, "$base/api/v1/video-relay/jobs/$taskId")
        }
    }

    suspend fun poll(
        preferences: PreferencesManager,
        taskId: String,
        onLog: (String) -> Unit,
    ): VideoPollResult = withContext(Dispatchers.IO) {
        val base = preferences.remoteContentUrl.trimEnd(*charArrayOf())
        val remoteId = taskId.removePrefix(PREFIX)
        val receipt = preferences.prefs.getString(RECEIPT_PREF, "").orEmpty()
        // A thrown network error is reported as pending rather than failed, so the caller keeps
        // polling. An HTTP error status, by contrast, is reported as failed.
        val response = runCatching {
            val request = Request.Builder()
                .url("$base/api/v1/video-relay/jobs/$remoteId")
                .header("", receipt)
                .header("", preferences.deviceId)
                .get()
                .build()
            client.newCall(request).execute()
        }.getOrNull()
            ?: return@withContext VideoPollResult("pending", message = "")
        response.use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) return@withContext VideoPollResult("failed", message = "${it.code}")
            // A successful response must carry a JSON object body; any other body makes the
            // JSONObject constructor throw out of poll.
            val json = JSONObject(body)
            // Lowercasing lets values such as SUCCEEDED or Failed match the cases below.
            val status = json.optString("status").ifBlank { json.optString("state") }.lowercase()
            // -1 means no estimate; the camelCase key is checked before the snake_case one.
            val etaSeconds = when {
                json.has("estimatedRemainingSeconds") -> json.optInt("estimatedRemainingSeconds", -1)
                json.has("estimated_remaining_seconds") -> json.optInt("estimated_remaining_seconds", -1)
                else -> -1
            }
            // Takes the first numeric field found. Values up to 1 are read as fractions, so 0.42
            // becomes 42, 57 stays 57 and 150 is clamped to 100. If no field is found the value is
            // null, which becomes -1 below.
            val serverProgress = listOf("progress", "percent", "percentage")
                .asSequence()
                .mapNotNull { name -> json.optDouble(name, Double.NaN).takeIf { !it.isNaN() } }
                .firstOrNull()
                ?.let { value -> if (value <= 1.0) value * 100.0 else value }
                ?.coerceIn(0.0, 100.0)
                ?.toFloat()
            val url = extractVideoResultUrl(json)
            // Any other status word, blank included, is reported as pending with the server's
            // progress and time estimate.
            when (status) {
                "success", "completed", "succeeded" -> if (url.isNotBlank()) {
                    VideoPollResult(
                        "completed",
                        url,
                        "视频生成完成",
                        progress = 100f,
                    )
                } else {
                    // 任务已完成但尚未拿到视频地址，继续按进行中处理。
                    VideoPollResult(
                        "pending",
                        message = "云端任务已完成，正在获取视频地址",
                        progress = 99f,
                    )
                }
                "failed", "cancelled" -> VideoPollResult("failed", message = json.optString("lastError").ifBlank { "视频生成失败" })
                else -> VideoPollResult(
                    "pending",
                    message = "内置视频模型正在生成",
                    estimatedRemainingSeconds = etaSeconds,
                    progress = serverProgress ?: -1f,
                )
            }
        }
    }

    /** 取消中继任务；不属于中继的任务直接返回 false。 */
    suspend fun cancel(preferences: PreferencesManager, taskId: String): Boolean =
        if (!isTask(taskId)) {
            // No request is made for ids without the prefix.
            false
        } else withContext(Dispatchers.IO) {
            val remoteId = taskId.removePrefix(PREFIX)
            val base = preferences.remoteContentUrl.trimEnd(*charArrayOf())
            // Sent as DELETE with no receipt or device id.
            val request = Request.Builder()
                .url("$base/api/v1/video-relay/jobs/$remoteId/cancel")
                .delete()
                .build()
            // Thrown errors and non-2xx responses both give false.
            runCatching { client.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
        }

    /**
     * mimeType is the content type the server reported, or else the MIME type that was sent.
     */
    private data class UploadedAsset(val url: String, val mimeType: String)

    /** 上传前把图片缩放到最长边不超过 1536，并压缩为 JPEG。 */
    private fun compactImage(file: java.io.File): ByteArray? {
        /**
         * This first decode reads only the dimensions. Non-positive sizes mean the file is
         * unreadable, so the function returns null and uploadAsset sends the original file.
         */
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        /**
         * Worked example: for 4000x3000, sample 1 gives 4000, sample 2 gives 2000 and sample 4
         * gives 1000x750, so the loop stops at 4.
         */
        while (bounds.outWidth / sample > 1536 || bounds.outHeight / sample > 1536) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        /**
         * This scale is below 1 only if the decoded bitmap still has a side over 1536; otherwise
         * the bitmap is kept as decoded.
         */
        val scale = minOf(1f, 1536f / maxOf(decoded.width, decoded.height))
        val bitmap = if (scale < 1f) {
            android.graphics.Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else decoded
        /**
         * The finally block frees native bitmap memory even if compression throws. The scaled copy
         * is recycled only when createScaledBitmap returned a distinct object.
         */
        return try {
            ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 82, stream)
                stream.toByteArray()
            }
        } finally {
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }

    /**
     * Anything thrown here is captured as a failed Result, and submit shows its message. This
     * includes failed require checks, error calls, I/O and JSON errors.
     */
    private fun uploadAsset(
        base: String,
        receipt: String,
        deviceId: String,
        asset: VideoReferenceAsset,
    ): Result<UploadedAsset> = runCatching {
        val file = File(asset.localPath)
        require(file.isFile && file.length() > 0) { "参考素材文件不可用：${asset.name}" }
        val rawMime = asset.mimeType.ifBlank { "application/octet-stream" }
        // Only image MIME types are compacted. If compaction returns null, the raw file is sent
        // with its original MIME type.
        val compacted = if (rawMime.startsWith("image/", true)) compactImage(file) else null
        val mime = if (compacted != null) "image/jpeg" else rawMime
        val body = (compacted?.toRequestBody(mime.toMediaType()) ?: file.asRequestBody(mime.toMediaType()))
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("licenseReceipt", receipt)
            .addFormDataPart("deviceId", deviceId)
            .addFormDataPart("file", if (compacted != null) "reference.jpg" else file.name, body)
            .build()
        client.newCall(
            Request.Builder().url("$base/api/v1/video-relay/assets").post(multipart).build(),
        ).execute().use {
            val responseBody = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // The error text is the message field, then the error field, then a generic text
                // with the HTTP code.
                error(runCatching { JSONObject(responseBody).optString("message").ifBlank { JSONObject(responseBody).optString("error") } }
                    .getOrDefault("")
                    .ifBlank { "参考素材上传失败 HTTP ${it.code}" })
            }
            val json = JSONObject(responseBody)
            val publicUrl = json.optString("url").trim()
            // Unlike extractVideoResultUrl, this check is case-sensitive.
            require(publicUrl.startsWith("http://") || publicUrl.startsWith("https://")) { "视频服务器未返回有效的素材地址" }
            // submit uses this MIME type to choose the content entry type.
            UploadedAsset(publicUrl, json.optString("contentType").ifBlank { mime })
        }
    }
}
