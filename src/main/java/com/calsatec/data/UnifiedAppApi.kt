/*
 * Picks the first non-blank of "detail", "message" and "error" from the JSON body, using fallback
 * when none is set or raw is not JSON.
 */
package com.calsatec.data

import com.calsatec.model.ApiConfig
import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.ChatMediaAttachment
import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.data.submitChat as submitChatRequest
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal fun apiError(raw: String, fallback: String): String {
    return runCatching {
        JSONObject(raw).optString("detail").ifBlank {
            JSONObject(raw).optString("message").ifBlank { JSONObject(raw).optString("error") }
        }
    }.getOrDefault("").ifBlank { fallback }
}

/** The form the request helpers call: `text.apiError("$status")`. */
@JvmName("apiErrorOf")
internal fun String.apiError(fallback: String): String = apiError(this, fallback)

object UnifiedAppApi {
    private const val TASK_PREFIX = "huiyu-task:"
    internal val jsonType = "application/json; charset=utf-8".toMediaType()
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()
    /**
     * Built with newBuilder, so it shares the base client's connection pool and keeps its
     * 300-second write timeout. The 15-minute call timeout caps the whole download even while
     * bytes keep arriving within the 10-minute read limit.
     */
    internal val outputDownloadClient = client.newBuilder()
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()
    /** 任务状态查询用的短超时 client。 */
    internal val taskStatusClient = client.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The prefix check is case-sensitive, and an ID that is only the prefix still counts as a
     * task.
     */
    fun isTask(taskId: String): Boolean = taskId.startsWith(TASK_PREFIX)

    suspend fun listAssets(
        preferences: PreferencesManager
    ): Result<List<RemoteAsset>> = withContext(Dispatchers.IO) {
        listAssetsCall(preferences)
    }

    /** 列出服务端可用的音色。 */
    suspend fun listAudioVoices(
        preferences: PreferencesManager,
        modelId: String
    ): Result<List<AudioVoicePreset>> = withContext(Dispatchers.IO) {
        listAudioVoicesCall(modelId, preferences)
    }

    suspend fun previewAudioVoice(
        preferences: PreferencesManager,
        modelId: String,
        voiceId: String,
        speed: Float = 1f
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        previewAudioVoiceBytes(preferences, modelId, voiceId, speed)
    }

    suspend fun submitAudio(
        preferences: PreferencesManager,
        modelId: String,
        prompt: String,
        voiceId: String,
        format: String,
        speed: Float,
        requestId: String,
        onLog: (String) -> Unit = {}
    ): Result<TaskState> = withContext(Dispatchers.IO) {
        // Here preferences moves after speed, so keep this argument order when either signature
        // changes.
        submitAudioTask(modelId, prompt, voiceId, format, speed, preferences, requestId, onLog)
    }

    suspend fun listVideoLibrary(
        preferences: PreferencesManager
    ): Result<RemoteVideoLibrary> = withContext(Dispatchers.IO) {
        loadVideoLibrary(preferences)
    }

    /** 视频库 HTTP 请求的公共入口。 */
    private suspend fun videoLibraryRequest(
        preferences: PreferencesManager,
        method: String,
        path: String,
        body: JSONObject? = null
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        videoLibraryRequestCall(preferences, method, path, body)
    }

    suspend fun createVideoSeries(preferences: PreferencesManager, name: String): Result<JSONObject> {
        return videoLibraryRequest(
            preferences,
            "POST",
            "/api/v1/video-library/series",
            JSONObject().put("name", name)
        )
    }

    suspend fun renameVideoSeries(
        preferences: PreferencesManager,
        id: String,
        name: String
    ): Result<JSONObject> {
        return videoLibraryRequest(
            preferences,
            "PATCH",
            "/api/v1/video-library/series/$id",
            JSONObject().put("name", name)
        )
    }

    suspend fun deleteVideoSeries(preferences: PreferencesManager, id: String): Result<JSONObject> {
        // No body is sent here because body defaults to null.
        return videoLibraryRequest(preferences, "DELETE", "/api/v1/video-library/series/$id")
    }

    // Video library calls of UnifiedAppApi: creating, renaming, deleting, adding,
    // uploading, moving, reusing and downloading episodes and entries. The members it
    // uses from other parts are:
    //   private suspend fun videoLibraryRequest(preferences: PreferencesManager, method: String, path: String, body: JSONObject? = ...): Result<JSONObject>
    //   private suspend fun downloadAuthorized(preferences: PreferencesManager, path: String, output: File, httpClient: OkHttpClient = client): Result<Unit>
    //   class RemoteVideoEntry
    suspend fun createVideoEpisode(p: PreferencesManager, seriesId: String, name: String) = videoLibraryRequest(p, "POST", "/api/v1/video-library/series/$seriesId/episodes", JSONObject().put("name", name))
    suspend fun renameVideoEpisode(p: PreferencesManager, id: String, name: String) = videoLibraryRequest(p, "PATCH", "/api/v1/video-library/episodes/$id", JSONObject().put("name", name))
    suspend fun deleteVideoEpisode(p: PreferencesManager, id: String) = videoLibraryRequest(p, "DELETE", "/api/v1/video-library/episodes/$id")
    /**
     * Task ids may carry a "huiyu-task:" prefix; the server gets the bare id, and an id without
     * the prefix passes through unchanged.
     */
    suspend fun addVideoTaskToLibrary(prefsManager: PreferencesManager, taskIdText: String, seriesId: String, episodeId: String, name: String) = videoLibraryRequest(prefsManager, "POST", "/api/v1/video-library/entries/from-task", JSONObject().put("task_id", taskIdText.removePrefix("huiyu-task:")).put("series_id", seriesId).put("episode_id", episodeId).put("name", name))

    /**
     * Runs on IO because execute blocks the calling thread.
     */
    suspend fun uploadVideoFileToLibrary(prefsManager: PreferencesManager, videoFile: File, name: String, seriesId: String, episodeId: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        uploadVideoFileToLibraryCall(videoFile, prefsManager, seriesId, episodeId, name)
    }
    suspend fun renameVideoEntry(p: PreferencesManager, id: String, name: String) = videoLibraryRequest(p, "PATCH", "/api/v1/video-library/entries/$id", JSONObject().put("name", name))
    /**
     * The entry's current name is sent with the new series and episode, so a move also writes back
     * whatever name this local entry holds.
     */
    suspend fun moveVideoEntry(p: PreferencesManager, entry: RemoteVideoEntry, seriesId: String, episodeId: String) = videoLibraryRequest(p, "PATCH", "/api/v1/video-library/entries/${entry.id}", JSONObject().put("name", entry.name).put("series_id", seriesId).put("episode_id", episodeId))
    suspend fun deleteVideoEntry(p: PreferencesManager, id: String) = videoLibraryRequest(p, "DELETE", "/api/v1/video-library/entries/$id")
    suspend fun reuseVideoEntry(p: PreferencesManager, id: String) = videoLibraryRequest(p, "GET", "/api/v1/video-library/entries/$id/reuse")
    suspend fun downloadVideoEntry(prefsManager: PreferencesManager, entry: RemoteVideoEntry, targetFile: File) = downloadAuthorized(prefsManager, entry.contentUrl, targetFile)

    // Each call runs its helper in data/ inside withContext(Dispatchers.IO), except the two
    // downloads, which make no dispatcher switch here.
    suspend fun downloadVideoThumbnail(
        preferences: PreferencesManager,
        entry: RemoteVideoEntry,
        output: File
    ): Result<Unit> {
        // Goes through the same authorized download as downloadAsset, but with the entry's
        // thumbnailUrl.
        return downloadAuthorized(preferences, entry.thumbnailUrl, output)
    }

    suspend fun uploadLibraryAsset(
        preferences: PreferencesManager,
        file: File,
        mimeType: String,
        displayName: String,
        category: String
    ): Result<RemoteAsset> = withContext(Dispatchers.IO) {
        com.calsatec.data.uploadLibraryAsset(preferences, file, mimeType, displayName, category)
    }

    suspend fun addTaskResultToLibrary(
        preferences: PreferencesManager,
        taskId: String,
        name: String,
        category: String
    ): Result<RemoteAsset> = withContext(Dispatchers.IO) {
        com.calsatec.data.addTaskResultToLibrary(preferences, taskId, name, category)
    }

    suspend fun updateAsset(
        preferences: PreferencesManager,
        remoteId: String,
        name: String,
        category: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        com.calsatec.data.updateAsset(preferences, remoteId, name, category)
    }

    suspend fun deleteAsset(preferences: PreferencesManager, remoteId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteAssetAction(preferences, remoteId)
    }

    suspend fun downloadAsset(preferences: PreferencesManager, remoteId: String, output: File): Result<Unit> {
        return downloadAuthorized(preferences, "/api/v1/assets/$remoteId/content", output)
    }

    suspend fun restoreHistoryReferences(
        preferences: PreferencesManager,
        taskId: String,
        directory: File,
        onProgress: (String) -> Unit = {}
    ): List<HistoryReferenceFile> = withContext(Dispatchers.IO) {
        // Any onProgress call made inside this block runs on the IO dispatcher, so UI work needs
        // its own thread switch. The result is a plain List, not a Result.
        com.calsatec.data.restoreHistoryReferences(preferences, taskId, onProgress, directory)
    }

    suspend fun chatExportFiles(
        preferences: PreferencesManager,
        conversationId: String
    ): Result<List<ChatExportFile>> = withContext(Dispatchers.IO) {
        com.calsatec.data.chatExportFiles(preferences, conversationId)
    }

    suspend fun exportChatFiles(
        preferences: PreferencesManager,
        conversationId: String,
        ids: List<String>,
        filename: String,
        prefix: String,
        names: Map<String, String>,
        manifest: Boolean
    ): Result<RemoteAsset> = withContext(Dispatchers.IO) {
        // Arguments are positional and preferences and conversationId come last here; filename and
        // prefix are both String, so swapping them would still compile.
        ExportChatFilesCall(ids, filename, prefix, names, manifest, preferences, conversationId)()
    }

    /**
     * The export dialog's form: packs the files on the server, fetches the archive and makes its
     * entry in the phone's Downloads; the caller writes the bytes to the returned uri. Failures
     * are thrown.
     */
    suspend fun exportChatFiles(
        preferences: PreferencesManager,
        conversationId: String,
        request: ChatExportRequest
    ): ChatExportResult = withContext(Dispatchers.IO) {
        val asset = exportChatFiles(
            preferences, conversationId, request.assetIds, request.filename,
            request.prefixes.joinToString(","), request.names, request.includeManifest
        ).getOrThrow()
        val (code, bytes) = executeAuthorizedBytes(preferences) { token ->
            Request.Builder()
                .url(preferences.remoteContentUrl.trimEnd('/') + "/api/v1/assets/${asset.id}/content")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
        }
        if (code !in 200..299) error("文件下载失败")
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Downloads.DISPLAY_NAME, asset.name)
            put(android.provider.MediaStore.Downloads.MIME_TYPE, asset.mediaType)
        }
        val uri = preferences.appContext.contentResolver
            .insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("文件保存失败")
        ChatExportResult(uri, bytes)
    }

    suspend fun listTasks(
        preferences: PreferencesManager,
        websiteHistory: Boolean = false
    ): Result<RemoteTaskList> = withContext(Dispatchers.IO) {
        loadTaskList(preferences, websiteHistory)
    }

    suspend fun listConversations(
        preferences: PreferencesManager
    ): Result<List<RemoteConversation>> = withContext(Dispatchers.IO) {
        listConversationsCall(preferences)
    }

    suspend fun updateConversation(
        preferences: PreferencesManager,
        conversationId: String,
        title: String,
        modelId: String,
        systemPrompt: String
    ): Result<Unit> = com.calsatec.data.updateConversation(preferences, conversationId, title, modelId, systemPrompt)

    suspend fun getConversation(
        preferences: PreferencesManager,
        conversationId: String
    ): Result<RemoteConversation> = withContext(Dispatchers.IO) {
        GetConversationCall(conversationId, preferences)()
    }

    suspend fun deleteConversation(
        preferences: PreferencesManager,
        conversationId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        deleteConversationAction(preferences, conversationId)
    }

    suspend fun updateChatToolCall(
        preferences: PreferencesManager,
        conversationId: String,
        toolCallId: String,
        action: String,
        idempotencyKey: String = UUID.randomUUID().toString()
    ): Result<Unit> =
        com.calsatec.data.updateChatToolCall(preferences, conversationId, toolCallId, action, idempotencyKey)

    suspend fun submitImage(
        preferences: PreferencesManager,
        config: ApiConfig,
        task: ImageGenerationTask,
        onLog: (String) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        submitImageTask(config, task, preferences, onLog)
    }

    suspend fun submitChat(
        preferences: PreferencesManager, modelId: String, localConversationId: String,
        serverConversationId: String, conversationTitle: String, systemPrompt: String, requestId: String,
        prompt: String, history: List<Pair<String, String>>, attachments: List<ChatMediaAttachment>,
        reasoningEffort: String, toolsEnabled: Boolean, onLog: (String) -> Unit
    ): Result<ChatSubmitResult> = withContext(Dispatchers.IO) {
        submitChatRequest(
            preferences, prompt, attachments, conversationTitle, serverConversationId, localConversationId,
            requestId, modelId, reasoningEffort, toolsEnabled, systemPrompt, history, onLog
        )
    }

    suspend fun task(preferences: PreferencesManager, taskId: String): Result<TaskState> =
        withContext(Dispatchers.IO) {
            taskStatusResult(taskId, preferences)
        }

    suspend fun renameTask(preferences: PreferencesManager, taskId: String, name: String): Result<Unit> =
        withContext(Dispatchers.IO) { com.calsatec.data.renameTask(taskId, preferences, name) }

    /**
     * Task ids carry a "huiyu-task:" prefix that is removed here; ids without it are used as-is.
     */
    suspend fun downloadTaskOutput(preferences: PreferencesManager, taskId: String, output: File): Result<Unit> =
        downloadAuthorized(
            preferences,
            "/api/v1/tasks/${taskId.removePrefix("huiyu-task:")}/output",
            output,
            outputDownloadClient
        )

    suspend fun submitVideo(
        preferences: PreferencesManager, config: MotionApiConfig, shot: StoryboardShot,
        assets: List<VideoReferenceAsset>, attemptId: String, onLog: (String) -> Unit
    ): VideoSubmitResult = withContext(Dispatchers.IO) {
        submitVideoResult(config, preferences, shot, assets, onLog, attemptId)
    }

    internal suspend fun uploadVideoEstimateReference(
        preferences: PreferencesManager, file: File, mimeType: String, name: String
    ): String {
        return uploadTemporaryAsset(
            preferences, file, mimeType, name
        )
    }

    suspend fun estimateVideoTokens(
        preferences: PreferencesManager, modelId: String, ratio: String,
        resolution: String, durationSeconds: Int, assetIds: List<String>
    ): Result<VideoTokenEstimate> = withContext(Dispatchers.IO) {
        EstimateVideoTokensCall(modelId, durationSeconds, ratio, resolution, assetIds, preferences).invoke(this)
    }

    suspend fun pollVideo(preferences: PreferencesManager, taskId: String, onLog: (String) -> Unit): VideoPollResult =
        withContext(Dispatchers.IO) {
            pollVideoStatus(preferences, taskId, onLog)
        }

    /**
     * The blocking network calls run on the IO dispatcher so callers may use the main thread.
     */
    suspend fun cancelTask(preferences: PreferencesManager, taskId: String): Boolean = withContext(Dispatchers.IO) { com.calsatec.data.cancelTask(taskId, preferences) }
    suspend fun deleteTask(preferences: PreferencesManager, taskId: String): Result<Unit> = withContext(Dispatchers.IO) { deleteTaskAction(taskId, preferences) }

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
        com.calsatec.data.accountRequest(preferences, path, method, upload, body)
    }

    suspend fun rechargeConfig(preferences: PreferencesManager): Result<RechargeConfig> = withContext(Dispatchers.IO) { fetchRechargeConfig(preferences) }

    suspend fun createRechargeOrder(preferences: PreferencesManager, amountFen: Int, epayPayType: String): Result<RechargeOrder> = withContext(Dispatchers.IO) { createRechargeOrderAction(amountFen, preferences, epayPayType) }

    suspend fun rechargeOrderStatus(preferences: PreferencesManager, orderId: String): Result<RechargeOrder> = withContext(Dispatchers.IO) { com.calsatec.data.rechargeOrderStatus(preferences, orderId) }

    /**
     * Each field reads its primary key, then the alternate one. Amount prefers amountCents, then
     * amountFen, then fallbackAmountFen. For example {"amountFen":500} with fallback 100 gives
     * 500.
     */
    internal fun parseRechargeOrder(item: JSONObject, fallbackAmountFen: Int = 0): RechargeOrder = RechargeOrder(
        orderId = item.optString("id").ifBlank { item.optString("orderId") },
        provider = item.optString("provider", "alipay"),
        amountFen = item.optInt("amountCents", item.optInt("amountFen", fallbackAmountFen)),
        credits = item.optDouble("credits", 0.0),
        status = item.optString("status", "pending"),
        orderString = item.optString("orderString"),
        payUrl = item.optString("checkoutUrl").ifBlank { item.optString("payUrl") },
        createdAt = item.optLong("createdAtMillis", item.optLong("createdAt", 0L)),
        paidAt = item.optLong("paidAtMillis", item.optLong("paidAt", 0L))
    )

    /**
     * Returns the first value above zero, or 0 if none is. For example (0, -3, 50, 80) gives 50.
     */
    internal fun firstPositiveInt(vararg values: Int): Int = values.firstOrNull { it > 0 } ?: 0

    /**
     * A non-2xx reply throws with the server's error text. A 2xx reply without an id fails the
     * require check.
     */
    internal suspend fun submitTask(preferences: PreferencesManager, body: JSONObject, idempotencyKey: String): TaskState {
        val (code, responseText) = executeAuthorized(preferences, request = submitTaskRequest(preferences, idempotencyKey, body))
        if (code !in 200..299) throw IllegalStateException(apiError(responseText, "任务提交失败 HTTP $code").toString())
        return parseTask(JSONObject(responseText)).also { require(it.id.isNotBlank()) { "服务器未返回任务 ID" } }
    }

    /**
     * Status is lowercased so checks are case-insensitive. Missing fields become empty strings,
     * and chargedCredits becomes 0.0.
     */
    internal fun parseTask(json: JSONObject): TaskState {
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
            resultWarning = json.optJSONObject("resultInfo")?.optString("warning").orEmpty()
        )
    }

    // Searches strings, arrays and known object keys (up to depth 6) for the first http(s) URL.
    internal fun extractVideoResultUrl(value: Any?, depth: Int = 0): String {
        // The depth cap bounds recursion on deeply nested or self-similar payloads, and JSON null
        // counts as no URL.
        if (depth > 6 || value == null || value == JSONObject.NULL) return ""
        return when (value) {
            is String -> value.trim().takeIf {
                it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
            }.orEmpty()
            is JSONArray -> (0 until value.length()).asSequence()
                .map { index -> extractVideoResultUrl(value.opt(index), depth + 1) }
                .firstOrNull { it.isNotBlank() }
                .orEmpty()
            is JSONObject -> {
                listOf("resultUrl", "result_url", "videoUrl", "video_url", "downloadUrl", "download_url", "url")
                    .asSequence()
                    .map { key -> value.optString(key).trim() }
                    .firstOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) }
                    ?: listOf("resultUrls", "result_urls", "data", "result", "output", "task", "content")
                        .asSequence()
                        .map { key -> extractVideoResultUrl(value.opt(key), depth + 1) }
                        .firstOrNull { it.isNotBlank() }
                        .orEmpty()
            }
            else -> ""
        }
    }

    /**
     * Uploads a file without saving it to the library and returns the server's asset id.
     */
    internal suspend fun uploadTemporaryAsset(
        preferences: PreferencesManager,
        file: File,
        mimeType: String,
        displayName: String,
    ): String {
        require(file.isFile && file.length() > 0L) { "素材文件不可用：$displayName" }
        val response = uploadAsset(
            preferences = preferences,
            file = file,
            mimeType = mimeType,
            displayName = displayName,
            category = "临时素材",
            saveToLibrary = false,
        )
        // A success response without an id is treated as a failure.
        return response.optString("id").trim().ifBlank {
            error("服务器未返回素材 ID")
        }
    }

    /**
     * Posts the file as multipart field "file" and returns the parsed JSON body.
     */
    internal suspend fun uploadAsset(
        preferences: PreferencesManager,
        file: File,
        mimeType: String,
        displayName: String,
        category: String,
        saveToLibrary: Boolean,
    ): JSONObject {
        require(file.isFile && file.length() > 0L) { "素材文件不可用：$displayName" }
        val mime = mimeType.ifBlank { "application/octet-stream" }
        // Trailing slashes are trimmed so the path joins with a single "/". toHttpUrl throws if
        // the base URL is malformed.
        val url = (preferences.remoteContentUrl.trimEnd('/') + "/api/v1/assets")
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("category", category.ifBlank { "默认" })
            .addQueryParameter("save_to_library", saveToLibrary.toString())
            .build()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                displayName.ifBlank { file.name },
                file.asRequestBody(mime.toMediaType()),
            )
            .build()
        val (code, text) = executeAuthorized(preferences, request = UploadAssetRequest(url, body))
        // Any non-2xx code raises with the server's error text when apiError finds one. A 2xx body
        // that is not a JSON object makes the JSONObject constructor throw.
        if (code !in 200..299) error(apiError(text, "参考素材上传失败 HTTP $code"))
        return JSONObject(text)
    }

    /**
     * Throws when the id is blank. Every other field gets a default, with 0 for missing sizes and
     * timestamps.
     */
    internal fun parseRemoteAsset(item: JSONObject): RemoteAsset = RemoteAsset(
        id = item.optString("id").trim().ifBlank { error("服务器未返回素材 ID") },
        name = item.optString("name").ifBlank { "未命名素材" },
        category = item.optString("category").ifBlank { "默认" },
        mediaType = item.optString("mediaType").ifBlank { "application/octet-stream" },
        sizeBytes = item.optLong("sizeBytes", 0),
        sourceTaskId = item.optString("sourceTaskId"),
        createdAtMillis = item.optLong("createdAtMillis", 0),
    )

    internal fun parseRemoteConversation(item: JSONObject): RemoteConversation? {
        val id = item.optString("id").trim()
        // A conversation without an id cannot be keyed, so null is returned and the caller drops
        // it.
        if (id.isBlank()) return null
        val messagesArray = item.optJSONArray("messages") ?: JSONArray()
        val messages = buildList {
            for (index in 0 until messagesArray.length()) {
                val raw = messagesArray.optJSONObject(index) ?: continue
                val messageId = raw.optString("id").trim()
                val role = raw.optString("role").trim()
                // Messages lacking an id or with a role outside user, assistant and system are
                // skipped.
                if (messageId.isBlank() || role !in setOf("user", "assistant", "system")) continue
                val assetsArray = raw.optJSONArray("assets") ?: JSONArray()
                val assets = buildList {
                    for (assetIndex in 0 until assetsArray.length()) {
                        val asset = assetsArray.optJSONObject(assetIndex) ?: continue
                        // An asset without an id makes parseRemoteAsset throw. That asset is
                        // dropped and the message is kept.
                        runCatching { parseRemoteAsset(asset) }.getOrNull()?.let(::add)
                    }
                }
                // org.json's optString returns the text "null" for an explicit JSON null, so
                // taskId and taskErrorMessage map that text to an empty string.
                add(
                    RemoteChatMessage(
                        id = messageId,
                        role = role,
                        content = raw.optString("content"),
                        taskId = raw.optString("taskId").takeUnless { it == "null" }.orEmpty(),
                        createdAtMillis = raw.optLong("createdAtMillis", 0),
                        assets = assets,
                        taskStatus = raw.optString("taskStatus"),
                        taskErrorMessage = raw.optString("taskErrorMessage")
                            .takeUnless { it == "null" }
                            .orEmpty(),
                    )
                )
            }
        }
        // The first present key wins. A lone confirmation object is wrapped as a one-element array
        // so it goes through the same loop.
        val callsArray = item.optJSONArray("toolCalls")
            ?: item.optJSONArray("tool_calls")
            ?: item.optJSONArray("generationToolCalls")
            ?: item.optJSONArray("generation_tool_calls")
            ?: item.optJSONObject("confirmation")?.let { JSONArray().put(it) }
            ?: item.optJSONObject("generationConfirmation")?.let { JSONArray().put(it) }
            ?: JSONArray()
        val toolCalls = buildList {
            for (index in 0 until callsArray.length()) {
                val raw = callsArray.optJSONObject(index) ?: continue
                // The call id comes from "id", falling back to "callId". Calls with neither are
                // skipped.
                val id = raw.optString("id").ifBlank { raw.optString("callId") }.trim()
                if (id.isBlank()) continue
                val arguments = raw.optJSONObject("arguments")
                    ?: raw.optJSONObject("args")
                    ?: raw.optJSONObject("parameters")
                    ?: JSONObject()
                // quotedCredits falls back from "quotedCredits" to "quoted_credits" to "credits",
                // then to 0.0. Prompt and media settings come from the arguments object, with
                // prompt falling back to the call itself.
                add(
                    RemoteChatToolCall(
                        id = id,
                        parentTaskId = raw.optString("parentTaskId"),
                        name = raw.optString("name").ifBlank { raw.optString("toolName") },
                        status = raw.optString("status").ifBlank { raw.optString("state") }
                            .ifBlank {
                                // Status is taken from "status", then "state". Only when both are
                                // blank does either confirmation flag turn it into
                                // "awaiting_confirmation".
                                if (raw.optBoolean("awaitingConfirmation", false) ||
                                    raw.optBoolean("awaiting_confirmation", false)
                                ) "awaiting_confirmation" else ""
                            },
                        prompt = arguments.optString("prompt").ifBlank { raw.optString("prompt") },
                        modelDisplayName = raw.optString("modelDisplayName")
                            .ifBlank { raw.optString("model") },
                        quotedCredits = raw.optDouble(
                            "quotedCredits",
                            raw.optDouble("quoted_credits", raw.optDouble("credits", 0.0)),
                        ),
                        childTaskId = raw.optString("childTaskId"),
                        childTaskStatus = raw.optString("childTaskStatus"),
                        errorMessage = chatGenerationErrorText(raw.optString("errorMessage")),
                        aspectRatio = arguments.optString("aspect_ratio"),
                        resolution = arguments.optString("resolution"),
                        quality = arguments.optString("quality"),
                        durationSeconds = arguments.optInt("duration", 0),
                        cardNumber = raw.optInt("cardNumber", 0),
                    )
                )
            }
        }
        return RemoteConversation(
            id = id,
            title = item.optString("title").ifBlank { "新对话" },
            modelId = item.optString("modelId"),
            systemPrompt = item.optString("systemPrompt"),
            createdAtMillis = item.optLong("createdAtMillis", 0),
            updatedAtMillis = item.optLong("updatedAtMillis", 0),
            messages = messages,
            toolCalls = toolCalls,
        )
    }

    // Runs the download on the IO dispatcher; failures are returned inside the Result.
    private suspend fun downloadAuthorized(
        preferences: PreferencesManager,
        path: String,
        output: File,
        httpClient: OkHttpClient = client,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Any exception here, including HTTP failures, becomes a failed Result instead of
        // propagating.
        DownloadAuthorizedCall(output, preferences, path, httpClient).invoke(this)
    }

    internal fun imageMimeType(file: File): String {
        return when (file.extension.lowercase(Locale.ROOT)) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> "image/jpeg"
        }
    }

    internal fun normalizeImageOption(value: String): String {
        return when (value.trim().lowercase(Locale.ROOT)) {
            "自动", "auto" -> "auto"
            "低", "low" -> "low"
            "中", "medium" -> "medium"
            "高", "high" -> "high"
            else -> value.trim().lowercase(Locale.ROOT)
        }
    }

    internal fun normalizeImageResolution(value: String): String {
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

    internal fun normalizeReasoning(value: String): String {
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
    internal suspend fun executeAuthorized(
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
        val retrySession = AppAccountApi.ensureValid(preferences, force = true, rejectedAccessToken = session.accessToken).getOrThrow()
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

    internal suspend fun executeAuthorizedBytes(
        preferences: PreferencesManager,
        request: (String) -> Request
    ): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
        val session = AppAccountApi.ensureValid(preferences).getOrThrow()
        val firstResult = executeCallBytes(request, session.accessToken)
        if (firstResult.first !in setOf(401, 403)) return@withContext firstResult
        val retrySession = AppAccountApi.ensureValid(preferences, force = true, rejectedAccessToken = session.accessToken).getOrThrow()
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

    data class ChatExportRequest(
        val assetIds: List<String>,
        val filename: String,
        val prefixes: List<String>,
        val includeManifest: Boolean,
        val names: Map<String, String>
    )

    /** The archive of an export and the Downloads entry it is to be written to. */
    class ChatExportResult(val uri: android.net.Uri, val bytes: ByteArray)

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

    /**
     * Only assets, taskStatus and taskErrorMessage have defaults, so a plain message can be built
     * from the first five fields; equality compares every field, including assets.
     */
    data class RemoteChatMessage(
        val id: String,
        val role: String,
        val content: String,
        val taskId: String,
        val createdAtMillis: Long,
        val assets: List<RemoteAsset> = emptyList(),
        val taskStatus: String = "",
        val taskErrorMessage: String = ""
    )

    /**
     * Only cardNumber has a default (0); every other field must be given.
     */
    data class RemoteChatToolCall(
        val id: String,
        val parentTaskId: String,
        val name: String,
        val status: String,
        val prompt: String,
        val modelDisplayName: String,
        val quotedCredits: Double,
        val childTaskId: String,
        val childTaskStatus: String,
        val errorMessage: String,
        val aspectRatio: String,
        val resolution: String,
        val quality: String,
        val durationSeconds: Int,
        val cardNumber: Int = 0
    )

    /**
     * Messages and tool calls are separate lists.
     */
    data class RemoteConversation(
        val id: String,
        val title: String,
        val modelId: String,
        val systemPrompt: String,
        val createdAtMillis: Long,
        val updatedAtMillis: Long,
        val messages: List<RemoteChatMessage>,
        val toolCalls: List<RemoteChatToolCall>
    )

    /**
     * Only the last four fields have defaults (empty strings, speed 1f, no assets), so callers may
     * omit them; every earlier field must be passed.
     */
    data class RemoteTask(
        val id: String,
        val resultName: String,
        val kind: String,
        val status: String,
        val modelId: String,
        val modelDisplayName: String,
        val prompt: String,
        val resultText: String,
        val resultUrl: String,
        val errorMessage: String,
        val chargedCredits: Double,
        val createdAtMillis: Long,
        val startedAtMillis: Long,
        val completedAtMillis: Long,
        val contentType: String,
        val fileName: String,
        val aspectRatio: String,
        val quality: String,
        val resolution: String,
        val durationSeconds: Int,
        val progressPercent: Int,
        val progressSource: String,
        val estimatedDurationSeconds: Int,
        val voiceId: String = "",
        val format: String = "",
        val speed: Float = 1f,
        val assets: List<RemoteAsset> = emptyList()
    )

    /**
     * Deleted ids are a set kept apart from the items, so a repeated id counts once.
     */
    data class RemoteTaskList(
        val items: List<RemoteTask>,
        val deletedTaskIds: Set<String>
    )

    /**
     * As an IOException, this is caught by any handler for IOException.
     */
    class TaskLookupException(val statusCode: Int, message: String) : IOException(message) {
        /**
         * Only 401, 403, 404, 410 and 422 count as terminal, so any other code, such as 429 or any
         * 5xx, leaves terminal false.
         */
        val terminal: Boolean get() = statusCode in setOf(401, 403, 404, 410, 422)
    }

    data class RemoteVideoEntry(
        val id: String,
        val name: String,
        val assetId: String,
        val sourceTaskId: String,
        val mediaType: String,
        val sizeBytes: Long,
        val contentUrl: String,
        val thumbnailUrl: String,
        val createdAtMillis: Long,
        val prompt: String,
        val generationOptions: JSONObject,
        val durationSeconds: Double = 0.0
    )

    data class RemoteVideoEpisode(val id: String, val seriesId: String, val name: String, val entries: List<RemoteVideoEntry>)
    data class RemoteVideoSeries(val id: String, val name: String, val episodes: List<RemoteVideoEpisode>)
    data class RemoteVideoLibrary(val series: List<RemoteVideoSeries>)

    data class TaskState(
        val id: String,
        val status: String,
        val resultUrl: String = "",
        val resultText: String = "",
        val errorMessage: String = "",
        val modelDisplayName: String = "",
        val chargedCredits: Double = 0.0,
        val submissionStage: String = "",
        val resultWarning: String = ""
    ) {
        /**
         * Matching is exact and case-sensitive, so any other status, including an unknown one, is
         * not finished.
         */
        val isFinished: Boolean get() = status in setOf("succeeded", "failed", "cancelled")
    }
}
