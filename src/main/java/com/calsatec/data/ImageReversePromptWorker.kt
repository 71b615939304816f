/*
 * Each run loads its task by id, marks it RUNNING and analyzes it, then writes COMPLETED or FAILED
 * back to the stored task. Results therefore live in the task record and not in the work result;
 * every return of doWork is success. analyze chooses the relay path or the direct path from the
 * config, readImage supplies the bytes, and updateStatus shows relay messages while the task runs.
 * enqueue and cancel share one unique work name per task.
 */
package com.calsatec.data

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Base64
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.calsatec.model.ImageReverseTask
import com.calsatec.model.ImageReverseTaskStatus
import com.calsatec.model.ModelCapabilityResolver
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one image-to-prompt task stored in PreferencesManager. A custom config is asked directly
 * (ApiClient.analyzeImageWithVision, which tries the protocol families VisionProtocolFallback
 * lists); a server-managed model goes through the backend's chat relay. A video task sends its
 * first frame, or its link to the relay when there is no local file.
 */
class ImageReversePromptWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val taskId = inputData.getString(KEY_TASK_ID).orEmpty()
        val prefs = PreferencesManager(applicationContext)
        // A missing task, such as one deleted before the work started, ends the work without
        // error.
        val task = prefs.getImageReverseTasks().firstOrNull { it.id == taskId } ?: return Result.success()
        // RUNNING is accepted too, so a task left running by an earlier attempt is analyzed again
        // rather than skipped.
        if (task.status != ImageReverseTaskStatus.QUEUED && task.status != ImageReverseTaskStatus.RUNNING) {
            return Result.success()
        }
        prefs.updateImageReverseTask(taskId) {
            it.copy(status = ImageReverseTaskStatus.RUNNING, statusMessage = "后台反推中", updatedAt = System.currentTimeMillis())
        }
        val outcome = try {
            analyze(prefs, task)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; any other error becomes the message
            // of the failure recorded below.
            throw error
        } catch (error: Exception) {
            kotlin.Result.failure(IllegalStateException(ImageReverseFailure.fromException(error)))
        }
        // A task cancelled or deleted meanwhile keeps its state.
        val current = prefs.getImageReverseTasks().firstOrNull { it.id == taskId }
        if (current == null || current.status == ImageReverseTaskStatus.CANCELLED) return Result.success()
        outcome.fold(
            onSuccess = { reply ->
                prefs.updateImageReverseTask(taskId) {
                    // Token counts and credits come from the relay only; a direct request leaves
                    // them at Reply's zero defaults.
                    it.copy(
                        status = ImageReverseTaskStatus.COMPLETED,
                        result = reply.text,
                        statusMessage = "反推完成",
                        errorMessage = "",
                        inputTokens = reply.inputTokens,
                        outputTokens = reply.outputTokens,
                        chargedCredits = reply.chargedCredits,
                        balanceCredits = reply.balanceCredits,
                        updatedAt = System.currentTimeMillis()
                    )
                }
            },
            onFailure = { error ->
                prefs.updateImageReverseTask(taskId) {
                    // A blank error message falls back to 图片反推失败.
                    it.copy(
                        status = ImageReverseTaskStatus.FAILED,
                        statusMessage = "反推失败",
                        errorMessage = error.message.orEmpty().ifBlank { "图片反推失败" },
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }
        )
        return Result.success()
    }

    /**
     * What one analysis yields: the prompt text plus, for relay calls, usage and credit figures.
     */
    private data class Reply(
        val text: String,
        val inputTokens: Int = 0,
        val outputTokens: Int = 0,
        val chargedCredits: Double = 0.0,
        val balanceCredits: Double = 0.0
    )

    private suspend fun analyze(prefs: PreferencesManager, task: ImageReverseTask): kotlin.Result<Reply> {
        /**
         * The config is looked up at run time, so a config deleted after queuing fails the task.
         */
        val config = prefs.getChatApiConfigs().firstOrNull { it.id == task.apiConfigId }
            ?: return kotlin.Result.failure(IllegalStateException("请先选择反推模型"))
        val model = task.modelName.ifBlank { config.selectedModel }
        val image = readImage(task)
        /**
         * Server-managed configs send one OpenAI-style user message through RemoteChatRelay; the
         * rest call the provider directly further down.
         */
        if (config.isServerManagedChatApi()) {
            val content = JSONArray()
            if (image != null) {
                // The image goes inline as a data URL, e.g. data:image/png;base64,... built from
                // readImage's pair.
                content.put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "data:${image.second};base64,${image.first}")))
            } else if (task.sourceUrl.isNotBlank()) {
                // Without local bytes, a stored source link is sent as video_url, and this is the
                // case that sets videoAnalysis below.
                content.put(JSONObject().put("type", "video_url").put("video_url", JSONObject().put("url", task.sourceUrl)))
            } else {
                return kotlin.Result.failure(IllegalStateException("无法读取图片"))
            }
            content.put(JSONObject().put("type", "text").put("text", instruction(task.userPrompt)))
            val body = JSONObject()
                .put("model", model)
                .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
            // The billing key falls back to the config id when blank, and the callback posts
            // non-blank relay messages into the task's status.
            val relay = RemoteChatRelay.execute(
                prefs,
                config.billingModelKey.ifBlank { config.id },
                body,
                "auto",
                { message -> if (message.isNotBlank()) updateStatus(prefs, task.id, message) },
                videoAnalysis = image == null
            ).getOrElse { return kotlin.Result.failure(IllegalStateException(ImageReverseFailure.fromException(it))) }
            // The reply is normalized as OpenAI chat output when that works, else the raw JSON is
            // used; the text is then extracted and trimmed.
            val text = ApiClient.extractNormalizedText(
                runCatching { ChatProtocolAdapter.normalizeResponse(relay.responseJson, ChatProtocolFamily.OPENAI_CHAT) }
                    .getOrDefault(relay.responseJson)
            ).trim()
            if (text.isBlank()) return kotlin.Result.failure(IllegalStateException("未解析到反推结果"))
            // A reply saying the model saw no image counts as a failure, not as a prompt.
            if (VisionProtocolFallback.isImageUnavailableReply(text)) {
                return kotlin.Result.failure(IllegalStateException("模型未识别到已上传图片，请确认当前模型支持图片输入"))
            }
            return kotlin.Result.success(
                Reply(text, relay.usage.inputTokens, relay.usage.outputTokens, relay.chargedCredits, relay.balanceCredits)
            )
        }
        if (image == null) return kotlin.Result.failure(IllegalStateException("无法读取图片"))
        /**
         * The capability found for this base URL and model feeds the eligibility check and is also
         * passed to analyzeImageWithVision.
         */
        val manifest = CapabilityRepository.get(applicationContext).load()
        val capability = ModelCapabilityResolver.find(manifest, config.baseUrl, model, "chat")
        /**
         * A non-null reason from VisionModelEligibility fails the task without any request, with
         * that reason as the error text.
         */
        VisionModelEligibility.rejectionReason(model, capability)?.let {
            return kotlin.Result.failure(IllegalStateException(it))
        }
        val (ok, text) = ApiClient.analyzeImageWithVision(
            baseUrl = config.baseUrl,
            apiKey = config.apiKey,
            model = model,
            imageBase64 = image.first,
            mimeType = image.second,
            userPrompt = task.userPrompt,
            configuredProtocol = config.protocol,
            capability = capability,
            provider = ModelCapabilityResolver.providerFor(manifest, config.baseUrl)
        )
        /**
         * On failure the second value is the error text, which becomes the task's errorMessage.
         */
        return if (ok) kotlin.Result.success(Reply(text.trim())) else kotlin.Result.failure(IllegalStateException(text))
    }

    /** Base64 and MIME type of the task's image, or of a local video's first frame; null without a file. */
    private fun readImage(task: ImageReverseTask): Pair<String, String>? {
        val file = File(task.imagePath)
        // A blank path or a missing file gives null, which the relay path then answers with the
        // source link if one exists.
        if (task.imagePath.isBlank() || !file.isFile) return null
        if (task.sourceType != "video") {
            // Non-video files are sent as stored, with JPEG assumed when no MIME type was saved.
            return Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) to task.mimeType.ifBlank { "image/jpeg" }
        }
        val retriever = MediaMetadataRetriever()
        // The retriever is released even when setDataSource throws, and a null frame makes the
        // whole call return null.
        val frame = try {
            retriever.setDataSource(file.absolutePath)
            retriever.frameAtTime
        } finally {
            retriever.release()
        } ?: return null
        val bytes = ByteArrayOutputStream().use { out ->
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.toByteArray()
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP) to "image/jpeg"
    }

    /**
     * A blank or whitespace-only prompt is replaced by the default instruction asking for a
     * detailed text-to-image prompt.
     */
    private fun instruction(userPrompt: String): String = userPrompt.trim().ifBlank {
        "请详细描述这张图片的画面内容、主体、风格、色调、构图、光线、材质等要素，生成一段可直接用于AI文生图的详细提示词（中文），不要输出多余的解释文字。"
    }

    private fun updateStatus(prefs: PreferencesManager, taskId: String, message: String) {
        prefs.updateImageReverseTask(taskId) {
            // Only a task still RUNNING takes the message, so a late relay message cannot
            // overwrite a finished or cancelled state.
            if (it.status == ImageReverseTaskStatus.RUNNING) it.copy(statusMessage = message) else it
        }
    }

    companion object {
        const val KEY_TASK_ID = "image_reverse_task_id"

        fun uniqueWorkName(taskId: String) = "image_reverse_$taskId"

        fun enqueue(context: Context, taskId: String) {
            val request = OneTimeWorkRequestBuilder<ImageReversePromptWorker>()
                .setInputData(workDataOf(KEY_TASK_ID to taskId))
                .build()
            // KEEP ignores this request while work for the task is pending or running, so
            // enqueueing twice does not run the task twice at once.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(uniqueWorkName(taskId), ExistingWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context, taskId: String) {
            // Cancelling the work leaves the stored task's status unchanged; doWork writes no
            // result for a task already marked CANCELLED.
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(uniqueWorkName(taskId))
        }
    }
}
