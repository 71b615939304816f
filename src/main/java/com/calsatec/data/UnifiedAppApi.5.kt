/*
 * Wraps a remote HTTP API for conversations, chat, image and video generation tasks and task
 * outputs, and returns parsed results to the app. Each call builds its request from
 * baseRequest(preferences) against BASE_URL, sends a JSON body where one is needed, and reads the
 * reply through parseJson or requireSuccess. Local conversation and task ids carry a prefix that
 * is removed before the id goes into a URL. Image and video submissions upload their reference
 * files first and then send only the returned ids. Most calls turn failures into Result.failure,
 * but submitImage and submitVideo let exceptions escape to the caller.
 */
package com.calsatec.data

import com.calsatec.model.ApiConfig
import com.calsatec.model.ChatMediaAttachment
import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoReferenceAsset
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-call state; the preferences passed to each call feed baseRequest, and the HTTP
 * clients are shared across calls.
 */
object UnifiedAppApi {
    // Task output downloads get longer timeouts than the shared client.
    private val outputDownloadClient = client.newBuilder()
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()

    /**
     * Sends a PATCH that holds only the non-null fields, so passing null leaves that key out; if
     * all three are null the body is just {}.
     */
    suspend fun updateConversation(
        preferences: PreferencesManager,
        conversationId: String,
        title: String?,
        modelId: String?,
        systemPrompt: String?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Strips the local prefix, so "huiyu-conv:abc" becomes "abc"; an id without the prefix
            // is used unchanged, because substringAfter returns the whole string when the
            // delimiter is missing.
            val id = conversationId.substringAfter("huiyu-conv:")
            val body = JSONObject().apply {
                title?.let { put("title", it) }
                modelId?.let { put("model_id", it) }
                systemPrompt?.let { put("system", it) }
            }.toString().toRequestBody(JSON)
            requireSuccess(
                client.newCall(
                    baseRequest(preferences)
                        .url("$BASE_URL/api/v1/conversations/$id")
                        .patch(body)
                        .build()
                ).await()
            )
            Unit
        }
    }

    suspend fun getConversation(
        preferences: PreferencesManager,
        conversationId: String
    ): Result<RemoteConversation> = withContext(Dispatchers.IO) {
        runCatching {
            val id = conversationId.substringAfter("huiyu-conv:")
            val payload = client.newCall(
                baseRequest(preferences).url("$BASE_URL/api/v1/conversations/$id").get().build()
            ).await().use(::parseJson)
            // Accepts either a reply that wraps the data in a "conversation" object or one that is
            // the conversation itself.
            val conversation = payload.objectOrNull("conversation") ?: payload
            val messages = ArrayList<ApiMessage>()
            conversation.optJSONArray("messages")?.forEachObject { item ->
                val role = item.optString("role")
                // An assistant turn with the public tool marker, blank content and a non-blank
                // prompt gets a user message built from that prompt placed just before it. That
                // message takes the client_turn_id, or the item id if there is none, so the prompt
                // still shows in the rebuilt history.
                if (
                    role == "assistant" && item.hasPublicToolMarker() &&
                    item.optString("content").isBlank() && item.optString("prompt").isNotBlank()
                ) {
                    messages += ApiMessage(
                        id = item.stringOrNull("client_turn_id") ?: item.optString("id"),
                        role = "user",
                        content = item.optString("prompt")
                    )
                }
                // Every item, including the one that produced a synthesized prompt, is still
                // converted and added in server order.
                messages += publicMessageToApiMessage(item)
            }
            RemoteConversation(
                messages = messages,
                title = conversation.stringOrNull("title").orEmpty(),
                modelId = conversation.stringOrNull("model_id"),
                updateTime = conversation.stringOrNull("update_time") ?: conversation.stringOrNull("created_at")
            )
        }
    }

    suspend fun deleteConversation(
        preferences: PreferencesManager,
        conversationId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val id = conversationId.substringAfter("huiyu-conv:")
            requireSuccess(
                client.newCall(
                    baseRequest(preferences).url("$BASE_URL/api/v1/conversations/$id").delete().build()
                ).await()
            )
            Unit
        }
    }

    /**
     * The default idempotency key is a fresh UUID on each call, so a caller that repeats an action
     * must pass the same key itself to send the same value.
     */
    suspend fun updateChatToolCall(
        preferences: PreferencesManager,
        conversationId: String,
        toolCallId: String,
        action: String,
        idempotencyKey: String = UUID.randomUUID().toString()
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val id = conversationId.substringAfter("huiyu-conv:")
            val body = JSONObject()
                .put("action", action)
                .toString().toRequestBody(JSON)
            requireSuccess(
                client.newCall(
                    baseRequest(preferences, idempotencyKey = idempotencyKey)
                        .url("$BASE_URL/api/v1/conversations/$id/tool-calls/$toolCallId")
                        .patch(body)
                        .build()
                ).await()
            )
            Unit
        }
    }

    /**
     * There is no runCatching here, so a failed upload, a missing "reference_images" array
     * (getJSONArray throws) or a bad reply throws instead of returning Result.failure.
     */
    suspend fun submitImage(
        preferences: PreferencesManager,
        config: ApiConfig,
        task: ImageGenerationTask,
        onLog: (String) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        onLog("正在创建绘图请求")
        // Reference images are uploaded first; the task only carries their uploaded ids.
        val referencePaths = task.arguments.getJSONArray("reference_images")
        // Uploads run one after another in array order, and the first failure stops the rest
        // through getOrThrow.
        val uploadedReferences = (0 until referencePaths.length()).map { index ->
            uploadReferenceImage(preferences, File(referencePaths.getString(index)), onLog).getOrThrow()
        }
        val arguments = JSONObject()
            .put("prompt", task.prompt)
            .put("reference_images", JSONArray(uploadedReferences))
        // Resolution is sent when the model supports large resolution, unless this is an edit with
        // the GEMINI_3_PRO_ID model. For example, a "generate" task with that model sends it, but
        // an "edit" with that model does not.
        if (
            config.model.supportsLargeResolution() &&
            (task.taskKind != "edit" || task.modelId != ImageGenerationRuntime.GEMINI_3_PRO_ID)
        ) {
            arguments.put("resolution", config.resolutionRawValue)
        }
        // Image search is never requested for edits, and either spelling of the off value turns it
        // off.
        if (
            config.model.supportsImageSearch() && task.taskKind != "edit" &&
            task.imageSearchMode != "off" && task.imageSearchMode != ImageSearchRuntime.OFF
        ) {
            arguments.put("enable_image_search", true)
        }
        val body = JSONObject()
            .put("model_id", task.modelId)
            .put("prompt", task.prompt)
            .put("title", task.prompt.take(60))
            .put("aspect_ratio", config.aspectRatioRawValue)
            .put("file_count", task.fileCount)
            .put("arguments", arguments)
            .apply {
                // The source fields are sent only when the task has a source anchor, and the
                // conversation id loses its local prefix as in the conversation calls.
                if (task.hasSourceAnchor) {
                    put("source_conversation_id", task.sourceConversationId.substringAfter("huiyu-conv:"))
                    put("source_assistant_turn_id", task.sourceAssistantTurnId)
                    put("source_result_index", task.sourceResultIndex)
                }
            }
        onLog("正在提交绘图任务")
        val payload = client.newCall(
            baseRequest(preferences).url("$BASE_URL/api/v1/images/tasks")
                .post(body.toString().toRequestBody(JSON)).build()
        ).await().use(::parseJson)
        val taskId = payload.requireString("task_id")
        onLog("已创建绘图任务")
        Result.success(taskId)
    }

    suspend fun submitChat(
        preferences: PreferencesManager, modelId: String, localConversationId: String,
        serverConversationId: String, conversationTitle: String, systemPrompt: String, requestId: String,
        prompt: String, history: List<Pair<String, String>>, attachments: List<ChatMediaAttachment>,
        reasoningEffort: String, toolsEnabled: Boolean, onLog: (String) -> Unit
    ): Result<ChatSubmitResult> = withContext(Dispatchers.IO) {
        submitChatRequest(
            prompt, localConversationId, serverConversationId, conversationTitle, systemPrompt,
            requestId, modelId, attachments, reasoningEffort, toolsEnabled, onLog, preferences, history
        )
    }

    /**
     * These wrappers only move the named request helpers onto Dispatchers.IO; the argument order
     * passed to each helper differs from the wrapper's parameters and must match the helper's
     * signature.
     */
    suspend fun task(preferences: PreferencesManager, taskId: String): Result<TaskState> =
        withContext(Dispatchers.IO) {
            taskRequest(taskId, preferences)
        }

    suspend fun renameTask(preferences: PreferencesManager, taskId: String, name: String): Result<Unit> =
        withContext(Dispatchers.IO) { renameTaskRequest(taskId, preferences, name) }

    /**
     * Uses outputDownloadClient so large outputs get a 10-minute read and 15-minute whole-call
     * limit; the "huiyu-task:" prefix is removed when present.
     */
    suspend fun downloadTaskOutput(preferences: PreferencesManager, taskId: String, output: File): Result<Unit> =
        downloadAuthorized(
            preferences,
            "/api/v1/tasks/${taskId.removePrefix("huiyu-task:")}/output",
            output,
            outputDownloadClient
        )

    /**
     * Returns VideoSubmitResult directly rather than a Result, so upload or parse failures reach
     * the caller as exceptions.
     */
    suspend fun submitVideo(
        preferences: PreferencesManager, config: MotionApiConfig, shot: StoryboardShot,
        assets: List<VideoReferenceAsset>, attemptId: String, onLog: (String) -> Unit
    ): VideoSubmitResult = withContext(Dispatchers.IO) {
        val references = ArrayList<Pair<String, String>>()
        for (asset in assets) {
            onLog("正在上传参考素材")
            val uploaded = uploadTemporaryAsset(
                preferences, asset.file, asset.mimeType, asset.displayName
            )
            // Each upload result is paired with the asset's placeholder so it can be mapped to an
            // argument key below.
            references += asset.placeholder to uploaded
        }
        val arguments = JSONObject()
            .put("prompt", shot.prompt).put("ratio", config.aspectRatioRawValue)
            .put("duration", shot.durationSeconds)
        // Only the nine listed placeholders map to keys; any other placeholder is skipped and its
        // uploaded id is not sent. If two assets share a placeholder, the later put overwrites the
        // earlier one.
        references.forEach { (placeholder, assetId) ->
            val key = when (placeholder) {
                "@图片1" -> "image_1"; "@图片2" -> "image_2"; "@图片3" -> "image_3"
                "@视频1" -> "video_1"; "@视频2" -> "video_2"; "@视频3" -> "video_3"
                "@音频1" -> "audio_1"; "@音频2" -> "audio_2"; "@音频3" -> "audio_3"
                else -> return@forEach
            }
            arguments.put(key, assetId)
        }
        val body = JSONObject().put("model_id", config.selectedModelId)
            .put("batch_attempt_id", attemptId)
            .put("knee", config.effectiveKnee.toKneeValue())
            .put("arguments", arguments)
        onLog("正在提交参考视频任务")
        val payload = client.newCall(
            baseRequest(preferences).url("$BASE_URL/api/v1/video/tasks")
                .post(body.toString().toRequestBody(JSON)).build()
        ).await().use(::parseJson)
        // Prefers the "task_ids" array; when it is missing or empty, the single "task_id" field is
        // wrapped in a one-item list.
        val ids = payload.optJSONArray("task_ids")?.strings().orEmpty().ifEmpty {
            payload.requireString("task_id").let(::listOf)
        }
        VideoSubmitResult(ids, payload.intOrNull("total_keys"))
    }

    /**
     * Does not switch dispatcher itself, so it runs in the caller's coroutine context and returns
     * the uploaded asset id.
     */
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
        estimateVideoTokensRequest(modelId, durationSeconds, ratio, resolution, assetIds, preferences)
    }

    suspend fun pollVideo(preferences: PreferencesManager, taskId: String, onLog: (String) -> Unit): VideoPollResult =
        withContext(Dispatchers.IO) {
            pollVideoRequest(taskId, preferences, onLog)
        }

}
