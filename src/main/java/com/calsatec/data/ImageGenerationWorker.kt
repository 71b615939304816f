/*
 * Runs one stored image-generation task as a WorkManager job and keeps that task's record in
 * PreferencesManager up to date as it goes. doWork reads the task id from the input data and waits
 * for a permit from GenerationConcurrency.mediaSlots. It then holds a wake lock and, when
 * available, a Wi-Fi lock, and passes control to executeTask. executeTask either submits a fresh
 * request, through a protocol or the unified server API, or resumes an already submitted one by
 * polling or relay recovery. Each step writes status, progress, message and a sanitized log line
 * back into the same record, and completeTask turns a result URL or downloaded file into a
 * GeneratedImage. The companion object enqueues unique work per task id with KEEP, and a top-level
 * helper builds the low-importance foreground notification.
 */
package com.calsatec.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.calsatec.model.ApiConfig
import com.calsatec.model.GeneratedImage
import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus
import com.calsatec.model.ImageModelParameterProfile
import com.calsatec.model.ImageModelParameterProfiles
import com.calsatec.model.ParameterChoice
import com.calsatec.model.imageResolutionValue
import java.io.File
import java.util.concurrent.CancellationException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The worker's input is only a task id and a recover-only flag; everything else comes from the
 * stored task record and its API config.
 */
class ImageGenerationWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    /**
     * Task state is re-read by id from getImageGenerationTasks at each decision point rather than
     * held in a field, so later steps see what earlier steps wrote.
     */
    internal val preferences = PreferencesManager(appContext)

    override suspend fun doWork(): Result {
        val taskId = inputData.getString(KEY_TASK_ID).orEmpty()
        // A missing or blank id fails the work at once without touching any record.
        if (taskId.isBlank()) return Result.failure()
        val recoverOnly = inputData.getBoolean(KEY_RECOVER_ONLY, false)
        // A stored status of RUNNING at this point is treated as an earlier run to be resumed, not
        // resubmitted, even when the caller did not set the recover flag.
        val isRecovery = recoverOnly ||
            preferences.getImageGenerationTasks().firstOrNull { it.id == taskId }?.status == ImageGenerationTaskStatus.RUNNING
        // Outside recovery this write changes only updatedAt; status and message are kept as they
        // are.
        preferences.updateImageGenerationTask(taskId) { current ->
            current.copy(
                status = if (isRecovery) ImageGenerationTaskStatus.RUNNING else current.status,
                message = if (isRecovery) "正在恢复任务" else current.message,
                updatedAt = System.currentTimeMillis()
            )
        }
        // Every step below, including lock creation, runs only while a media permit is held, so
        // workers still waiting for a permit hold no locks.
        return GenerationConcurrency.mediaSlots.withPermit {
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Turning off reference counting means one release undoes any number of acquires of
            // this lock.
            val wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "calsatec:image-generation-$taskId"
            ).apply { setReferenceCounted(false) }
            // The Wi-Fi lock is optional: a failed cast leaves it null. Low-latency mode is used
            // from API 29, and high-performance mode before that.
            val wifiLock = (applicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createWifiLock(
                    if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "calsatec:image-generation-$taskId"
                )?.apply { setReferenceCounted(false) }
            try {
                // The wake lock is timed: 20 × 60 × 1000 = 1,200,000 ms, so it lapses after 20
                // minutes even if the finally block never runs.
                wakeLock.acquire(LOCK_TIMEOUT_MS)
                // A failure to take the Wi-Fi lock is swallowed so generation still proceeds.
                runCatching { wifiLock?.acquire() }
                executeTask(taskId, recoverOnly)
            } finally {
                // Releasing in finally frees both locks on success, failure and cancellation; the
                // isHeld checks skip locks that were never taken or have already timed out.
                if (wifiLock?.isHeld == true) runCatching { wifiLock.release() }
                if (wakeLock.isHeld) wakeLock.release()
            }
        }
    }

    /**
     * Returns success without doing anything when the record is gone, carries the server prefix,
     * or is neither QUEUED nor resumable. A fresh run ends inside the try block, and recovery
     * falls through to the polling or relay branches at the end.
     */
    private suspend fun executeTask(taskId: String, recoverOnly: Boolean): Result {
        val task = preferences.getImageGenerationTasks().firstOrNull { it.id == taskId }
            ?: return Result.success()
        // Ids with SERVER_IMAGE_TASK_PREFIX are skipped here, and recoverPending filters them out
        // as well.
        if (task.id.startsWith(SERVER_IMAGE_TASK_PREFIX)) return Result.success()
        val isRecovery = recoverOnly || task.status == ImageGenerationTaskStatus.RUNNING
        // Example: recoverOnly true with status FAILED is resumable. recoverOnly false with FAILED
        // is not, because isRecovery is then false and the status is not QUEUED, so the next check
        // returns success.
        val resumableStatus = isRecovery && task.status in setOf(
            ImageGenerationTaskStatus.RUNNING,
            ImageGenerationTaskStatus.INTERRUPTED,
            ImageGenerationTaskStatus.FAILED
        )
        if (task.status != ImageGenerationTaskStatus.QUEUED && !resumableStatus) {
            return Result.success()
        }
        // Promoting the work to the foreground happens before any network call or file check.
        setForeground(
            createForegroundInfo(if (isRecovery) "正在查询已提交的图片任务" else "正在生成图片：${task.displayModelLabel()}")
        )
        // If the config has been deleted the task goes through failTask, which may record
        // INTERRUPTED rather than FAILED depending on the message.
        val config = preferences.getImageApiConfigs().firstOrNull { it.id == task.apiConfigId } ?: run {
            failTask(taskId, "提交任务时使用的云端服务配置已被删除")
            return Result.failure()
        }
        // An earlier startedAt is kept across resumes, so elapsed time is measured from the first
        // start, not from this run.
        val startedAt = task.startedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
        val estimatedSeconds = preferences.estimatedGenerationSeconds("image", config.baseUrl, task.modelName)
        // Recovery raises progress to at least 0.18: 0.5 stays 0.5, while 0.05 becomes 0.18. The
        // second write also clears error and resultImageId left over from an earlier attempt.
        if (isRecovery) {
            updateTask(
                taskId,
                ImageGenerationTaskStatus.RUNNING,
                max(task.progress, 0.18f),
                "查询已提交任务",
                "正在查询已提交任务"
            )
            preferences.updateImageGenerationTask(taskId) {
                it.copy(
                    status = ImageGenerationTaskStatus.RUNNING,
                    message = "正在查询已提交任务",
                    startedAt = startedAt,
                    estimatedGenerationSeconds = estimatedSeconds,
                    progress = max(it.progress, 0.18f),
                    updatedAt = System.currentTimeMillis(),
                    error = "",
                    resultImageId = ""
                )
            }
        } else {
            // A fresh run resets progress to 0.08, and the updateTask call that follows appends
            // the first log line.
            preferences.updateImageGenerationTask(taskId) {
                it.copy(
                    status = ImageGenerationTaskStatus.RUNNING,
                    message = "开始生成",
                    progress = 0.08f,
                    startedAt = startedAt,
                    estimatedGenerationSeconds = estimatedSeconds,
                    updatedAt = System.currentTimeMillis(),
                    error = ""
                )
            }
            updateTask(taskId, ImageGenerationTaskStatus.RUNNING, 0.08f, "准备生成", "开始生成")
        }
        // Billed tasks get a profile built from the config's built-in options and the matching
        // relay model entry. Other tasks try the saved profile, then the capability resolver, then
        // the built-in profile, in that order.
        val profile = when {
            task.billingModelKey.isNotBlank() -> {
                // Billed relay models take their parameters from the relay's model list.
                val relayModel = config.modelDetails.firstOrNull {
                    it.name.equals(task.modelName, ignoreCase = true)
                }
                // The relay model's apiFormat is passed on only if it contains one of the three
                // listed format names; otherwise it is blank and builtInRelayProfile picks its
                // default.
                builtInRelayProfile(
                    modelName = task.modelName,
                    enabledQualities = config.builtInQualities,
                    enabledRatios = config.builtInAspectRatios,
                    enabledResolutions = config.builtInResolutions,
                    supportsReferenceImages = config.builtInSupportsReferenceImages,
                    endpoint = relayModel?.apiEndpoint.orEmpty(),
                    apiFormat = relayModel?.apiFormat
                        ?.takeIf { format ->
                            listOf("openai_chat_image", "images", "media_generate")
                                .any { format.contains(it, ignoreCase = true) }
                        }
                        .orEmpty()
                )
            }
            else -> preferences.getImageParameterProfile(config.baseUrl, task.modelName)
                ?: ImageCapabilityProfileResolver.find(applicationContext, config.baseUrl, task.modelName)
                ?: ImageModelParameterProfiles.builtIn(task.modelName)
        }
        // The image count is clamped, so 0 becomes 1 and 12 becomes 8.
        val workerConfig = config.copy(
            selectedModel = task.modelName,
            runtimeImageProfile = profile,
            runtimeImageCount = task.imageCount.coerceIn(1, 8),
            runtimeImageResolution = imageResolutionValue(task.resolution),
            billingModelKey = task.billingModelKey
        )
        // The fresh-submission path; recovery never re-checks reference files or resubmits here.
        if (!isRecovery) {
            val referenceFiles = task.referenceImagePaths.map { File(it) }
            // One missing or empty reference file fails the whole task before any request is sent.
            if (referenceFiles.any { !it.isFile || it.length() <= 0L }) {
                failTask(taskId, "任务参考图片已经不存在，请重新提交任务")
                return Result.failure()
            }
            // This format and the endpoint below are used only for the runtime statistics recorded
            // after the attempt.
            val fallbackUploadFormat = profile?.apiFormat?.takeIf { it.isNotBlank() }
                ?: workerConfig.apiProtocol
            val profileEndpoint = profile?.endpoint.orEmpty()
            // Progress only ratchets upward across log callbacks, because each new value is
            // derived from the last one reported.
            var reportedProgress = 0.12f
            try {
                // Because this return sits inside the try block, exceptions from the unified path
                // also reach the catch blocks below.
                if (workerConfig.serverManaged) return runUnifiedImageTask(task, workerConfig)
                val protocol = ProtocolFactory.create(workerConfig, preferences)
                // The result pair holds a success flag first, and either the image URL or the
                // error text second.
                val result = protocol.generateImage(
                    config = workerConfig,
                    prompt = task.prompt,
                    quality = task.quality,
                    resolution = task.resolution,
                    aspectRatio = task.ratio,
                    negativePrompt = task.negativePrompt,
                    referenceImages = referenceFiles,
                    onLog = { rawMessage ->
                        val message = sanitizeLogText(rawMessage)
                        val progress = inferProgress(message, reportedProgress)
                        reportedProgress = progress
                        updateTask(
                            taskId,
                            ImageGenerationTaskStatus.RUNNING,
                            progress,
                            statusFromLog(message),
                            message
                        )
                    }
                )
                if (!result.first) {
                    // When it is unclear whether the server received the task, it is marked
                    // INTERRUPTED and the work ends with success. No failure is recorded, so a
                    // later recovery can query for the result.
                    if (ImageGenerationFailure.isSubmissionOutcomeUnknown(result.second)) {
                        val message = ImageGenerationFailure.userMessage(result.second)
                        markSubmissionOutcomeUnknown(taskId, message)
                        return Result.success()
                    }
                    preferences.recordModelRuntimeResult(
                        requestType = "image",
                        baseUrl = workerConfig.baseUrl,
                        modelName = workerConfig.selectedModel,
                        succeeded = false,
                        apiFormat = fallbackUploadFormat,
                        endpoint = profileEndpoint,
                        errorMessage = result.second
                    )
                    failTask(taskId, result.second)
                    return Result.failure()
                }
                // completeTask can itself fail the task, so success is judged from the re-read
                // record's status and not from the returned Result.
                val saveResult = completeTask(task, result.second)
                val saved = preferences.getImageGenerationTasks().firstOrNull { it.id == taskId }
                val saveSucceeded = saved?.status == ImageGenerationTaskStatus.COMPLETED
                val finishedAt = saved?.updatedAt ?: System.currentTimeMillis()
                // Elapsed time uses the saved startedAt or, failing that, createdAt. For example,
                // startedAt 1,000 and updatedAt 61,000 give 60,000 ms, and a negative difference
                // is clamped to 0.
                val elapsed = (finishedAt - (saved?.startedAt?.takeIf { it > 0L } ?: task.createdAt))
                    .coerceAtLeast(0L)
                preferences.recordModelRuntimeResult(
                    requestType = "image",
                    baseUrl = workerConfig.baseUrl,
                    modelName = workerConfig.selectedModel,
                    succeeded = saveSucceeded,
                    apiFormat = fallbackUploadFormat,
                    endpoint = profileEndpoint,
                    latencyMs = if (saveSucceeded) elapsed else 0L,
                    errorMessage = if (saveSucceeded) "" else "图片结果保存失败"
                )
                return saveResult
            } catch (exception: CancellationException) {
                // A task already in a terminal state keeps it; any other task becomes INTERRUPTED.
                // The exception is rethrown so coroutine cancellation still propagates.
                preferences.updateImageGenerationTask(taskId) { latest ->
                    latest.takeIf { it.isTerminal } ?: latest.copy(
                        status = ImageGenerationTaskStatus.INTERRUPTED,
                        message = "任务已取消",
                        updatedAt = System.currentTimeMillis()
                    )
                }
                throw exception
            } catch (exception: Exception) {
                // Any other exception is recorded as a failed run, and its message, or a default
                // text, becomes the task's failure text.
                val message = exception.message ?: "后台生成任务异常"
                preferences.recordModelRuntimeResult(
                    requestType = "image",
                    baseUrl = workerConfig.baseUrl,
                    modelName = workerConfig.selectedModel,
                    succeeded = false,
                    apiFormat = fallbackUploadFormat,
                    endpoint = profileEndpoint,
                    errorMessage = message
                )
                failTask(taskId, message)
                return Result.failure()
            }
        }
        // A server-managed task with no remote job id was never submitted, so recovery submits it
        // now instead of polling.
        if (workerConfig.serverManaged && task.relayJobId.isBlank()) {
            return runUnifiedImageTask(task, workerConfig)
        }
        return if (workerConfig.serverManaged) recoverUnifiedImageTask(task) else recoverExistingTask(task, workerConfig)
    }

    private suspend fun runUnifiedImageTask(task: ImageGenerationTask, config: com.calsatec.model.ApiConfig): Result {
        // Submission reports its status at a fixed 0.24 progress. A failure fails the task before
        // any remote id is stored.
        val submission = UnifiedAppApi.submitImage(preferences, config, task) { status ->
            updateTask(task.id, ImageGenerationTaskStatus.RUNNING, 0.24f, "正在提交任务", status)
        }
        submission.onFailure {
            failTask(task.id, it.message ?: "图片任务提交失败")
            return Result.failure()
        }
        val remoteTaskId = submission.getOrThrow()
        // The remote id is persisted before polling starts, so a later recovery run can resume
        // through recoverUnifiedImageTask.
        preferences.updateImageGenerationTask(task.id) { it.copy(relayJobId = remoteTaskId, updatedAt = System.currentTimeMillis()) }
        return waitForUnifiedImageTask(task, remoteTaskId)
    }

    private suspend fun recoverUnifiedImageTask(task: ImageGenerationTask): Result =
        waitForUnifiedImageTask(task, task.relayJobId)

    /**
     * The loop ends only on a terminal remote status or on cancellation; query errors never end
     * it.
     */
    private suspend fun waitForUnifiedImageTask(task: ImageGenerationTask, remoteTaskId: String): Result {
        var repeatedErrors = 0
        while (true) {
            // Query errors back off linearly. On the third error in a row, progress shows 0.36 and
            // the wait is 4,500 ms. From the tenth error the wait caps at 15,000 ms, and progress
            // caps at 0.82 from the 26th.
            val state = UnifiedAppApi.task(preferences, remoteTaskId).getOrElse { error ->
                repeatedErrors++
                updateTask(task.id, ImageGenerationTaskStatus.RUNNING, (0.30f + repeatedErrors * 0.02f).coerceAtMost(0.82f), "网络暂时不可用，后台继续查询", error.message ?: "任务查询暂时失败")
                delay((repeatedErrors * 1_500L).coerceAtMost(15_000L))
                return@getOrElse null
            } ?: continue
            repeatedErrors = 0
            when (state.status) {
                "queued" -> updateTask(task.id, ImageGenerationTaskStatus.RUNNING, 0.45f, "任务已排队", "任务已排队")
                "cancel_requested" -> updateTask(task.id, ImageGenerationTaskStatus.RUNNING, 0.45f, "正在取消任务", "正在取消任务")
                "success", "completed", "complete", "succeeded" -> {
                    updateTask(task.id, ImageGenerationTaskStatus.RUNNING, 0.94f, "正在下载图片", "生成完成，正在下载结果")
                    // The output file name matches the one saveResultImage uses, so both paths
                    // write to the same img_<id>.jpg.
                    val file = File(AccountStorage.directory(applicationContext, "images"), "img_${task.id}.jpg")
                    val downloaded = UnifiedAppApi.downloadTaskOutput(preferences, remoteTaskId, file)
                    // A failed download deletes the partial file and loops again after 5 seconds,
                    // which queries the remote status once more before retrying.
                    if (downloaded.isFailure) {
                        val error = downloaded.exceptionOrNull()
                        file.delete()
                        updateTask(task.id, ImageGenerationTaskStatus.RUNNING, 0.96f, "结果下载失败，后台重试", error?.message ?: "下载失败")
                        delay(5_000L)
                        continue
                    }
                    // The warning is stored first and the record is re-read, so completeTask works
                    // from the current stored copy.
                    preferences.updateImageGenerationTask(task.id) { it.copy(resultWarning = state.resultWarning, updatedAt = System.currentTimeMillis()) }
                    val latest = preferences.getImageGenerationTasks().firstOrNull { it.id == task.id } ?: task
                    // An empty URL plus a local path override makes completeTask skip
                    // saveResultImage and store no remote URL.
                    return completeTask(latest, "", file.absolutePath, state.resultWarning)
                }
                "failed", "failure", "canceled", "error", "cancelled" -> {
                    // A blank remote error message gets a cancel text for either spelling of
                    // cancelled, and a generic failure text otherwise.
                    val message = state.errorMessage.ifBlank { if (state.status == "cancelled" || state.status == "canceled") "任务已取消" else "图片生成失败" }
                    failTask(task.id, message)
                    return Result.failure()
                }
                else -> updateTask(task.id, ImageGenerationTaskStatus.RUNNING, 0.45f, "图片正在生成", "图片正在生成")
            }
            delay(4_000L)
        }
    }

    /**
     * Builds a parameter profile from the config's enabled options instead of a stored one; only
     * known qualities and resolutions survive.
     */
    private fun builtInRelayProfile(
        modelName: String,
        enabledQualities: List<String>,
        enabledRatios: List<String> = emptyList(),
        enabledResolutions: List<Int> = emptyList(),
        supportsReferenceImages: Boolean = true,
        endpoint: String = "",
        apiFormat: String = ""
    ): ImageModelParameterProfile {
        // Chat-style requests are chosen by format name or by model name, whichever matches first.
        val useChat = apiFormat.equals("openai_chat_image", true) ||
            modelName.contains("nano-banana", true) ||
            (modelName.contains("gemini", true) && modelName.contains("image", true))
        val ratios = enabledRatios.distinct()
        // Only 1024, 2048 and 4096 map to 1K, 2K and 4K, so [1024, 1536, 4096] gives [1K, 4K].
        val resolutions = enabledResolutions.mapNotNull { value ->
            when (value) { 1024 -> "1K" 2048 -> "2K" 4096 -> "4K" else -> null }
        }
        val qualityMap = mapOf("auto" to "自动", "low" to "低", "medium" to "中", "high" to "高")
        // Qualities are lowercased and de-duplicated, and unknown ones are dropped. ["High",
        // "high", "ultra"] yields one pair of the display label for high and the value "high".
        val qualities = enabledQualities.map { it.lowercase() }.distinct().mapNotNull { value ->
            qualityMap[value]?.let { it to value }
        }
        val hasQuality = qualities.isNotEmpty()
        // A blank endpoint defaults by request style, and a blank format defaults to the images
        // JSON format.
        val effectiveEndpoint = endpoint.ifBlank {
            if (useChat) "/v1/chat/completions" else "/v1/images/generations"
        }
        val effectiveFormat = apiFormat.ifBlank { "openai_images_json" }
        val ratioChoices = ratios.map { ParameterChoice(it, it) }
        val resolutionChoices = resolutions.map { ParameterChoice(it, it) }
        val qualityChoices = qualities.map { ParameterChoice(it.first, it.second) }
        // Chat requests list only model, prompt and images. The quality and resolution fields are
        // listed only when at least one quality is enabled.
        val requestFields = when {
            useChat -> listOf("model", "prompt", "images")
            hasQuality -> listOf(
                "model", "prompt", "n", "size", "quality",
                "aspect_ratio", "negative_prompt", "resolution",
                "mode", "images", "response_format"
            )
            else -> listOf(
                "model", "prompt", "n", "size",
                "aspect_ratio", "negative_prompt", "mode",
                "images", "response_format"
            )
        }
        return ImageModelParameterProfile(
            modelName = modelName,
            endpoint = effectiveEndpoint,
            apiFormat = effectiveFormat,
            ratios = ratioChoices,
            resolutions = resolutionChoices,
            qualities = qualityChoices,
            requestFields = requestFields,
            supportsReferenceImages = supportsReferenceImages,
            source = "内置模型服务"
        )
    }

    /**
     * Resumes a non-server-managed task. With no relay job id it searches by prompt and creation
     * time; otherwise it resumes the relay job. Progress starts from at least 0.20.
     */
    private suspend fun recoverExistingTask(task: ImageGenerationTask, config: com.calsatec.model.ApiConfig): Result {
        var reportedProgress = max(task.progress, 0.20f)
        // The stored copy is re-read so the relay job id and other fields come from the latest
        // write, not from the snapshot passed in.
        val latest = preferences.getImageGenerationTasks().firstOrNull { it.id == task.id } ?: task
        val recovered = if (latest.relayJobId.isBlank()) {
            ImageTaskRecovery.recover(config = config, prompt = task.prompt, submittedAt = task.createdAt) { rawMessage ->
                val message = sanitizeLogText(rawMessage)
                val progress = inferProgress(message, reportedProgress).also { reportedProgress = it }
                updateTask(task.id, ImageGenerationTaskStatus.RUNNING, progress, statusFromLog(message), message)
            }
        } else RemoteImageRelay.resume(preferences, latest.relayJobId) { rawMessage ->
            val message = sanitizeLogText(rawMessage)
            val progress = inferProgress(message, reportedProgress).also { reportedProgress = it }
            updateTask(task.id, ImageGenerationTaskStatus.RUNNING, progress, statusFromLog(message), message)
        }
        // A recovered result is saved like a fresh one, and success is again judged from the
        // re-read status.
        if (recovered.first) {
            val result = completeTask(latest, recovered.second)
            val saved = preferences.getImageGenerationTasks().firstOrNull { it.id == task.id }
            val saveSucceeded = saved?.status == ImageGenerationTaskStatus.COMPLETED
            val profile = config.runtimeImageProfile
            preferences.recordModelRuntimeResult(
                requestType = "image",
                baseUrl = config.baseUrl,
                modelName = config.selectedModel,
                succeeded = saveSucceeded,
                apiFormat = profile?.apiFormat?.takeIf { it.isNotBlank() } ?: config.apiProtocol,
                endpoint = profile?.endpoint.orEmpty(),
                errorMessage = if (saveSucceeded) "" else "恢复结果保存失败"
            )
            return result
        }
        // A failed recovery always leaves the task INTERRUPTED, even for a definitive failure, and
        // returns success. Only the message and error text differ by the type of failure.
        preferences.updateImageGenerationTask(task.id) {
            it.copy(
                status = ImageGenerationTaskStatus.INTERRUPTED,
                message = if (recovered.second.hasDefinitiveTaskFailure()) "任务无法继续" else "等待查询",
                updatedAt = System.currentTimeMillis(),
                error = if (recovered.second.hasDefinitiveTaskFailure()) ImageGenerationFailure.userMessage(recovered.second)
                else "恢复查询暂时失败，可稍后重试"
            )
        }
        return Result.success()
    }

    /**
     * Shared finishing step for every path that has a result: it saves the image, adds a
     * GeneratedImage, marks history unread, and marks the task COMPLETED.
     */
    private fun completeTask(
        task: ImageGenerationTask,
        imageUrl: String,
        localPathOverride: String = "",
        resultWarning: String = ""
    ): Result {
        updateTask(task.id, ImageGenerationTaskStatus.RUNNING, 0.94f, "正在保存图片", "已获取生成结果，正在保存")
        // A local path override skips saveResultImage entirely.
        val localPath = localPathOverride.ifBlank { saveResultImage(task.id, imageUrl) }
        // Only data URLs require a saved file. A remote URL whose download failed still completes,
        // with a null localPath and the URL kept.
        if (imageUrl.startsWith("data:", ignoreCase = true) && localPath.isBlank()) {
            failTask(task.id, "已获取 Base64 图片，但保存到手机失败")
            return Result.failure()
        }
        // The image id equals the task id, which links resultImageId to it. Data URLs are not
        // stored as url. Quality joins resolution and quality, so "2K" and "high" give "2K /
        // high"; blanks are dropped and equal values collapse. A fixed prefix is stripped from
        // relayJobId to form serverTaskId.
        val image = GeneratedImage(
            id = task.id,
            url = if (imageUrl.startsWith("data:", ignoreCase = true)) "" else imageUrl,
            prompt = task.originalPrompt.ifBlank { task.prompt },
            timestamp = System.currentTimeMillis(),
            localPath = localPath.takeIf { it.isNotBlank() },
            modelName = task.modelName,
            displayModelName = task.displayModelLabel(),
            apiConfigId = task.apiConfigId,
            quality = listOf(task.resolution, task.quality)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" / "),
            ratio = task.ratio,
            chargedCredits = task.chargedCredits,
            billingStatus = task.billingStatus,
            serverTaskId = task.relayJobId.removePrefix("huiyu-task:"),
            referenceImagePaths = task.referenceImagePaths,
            resultWarning = resultWarning
        )
        // The image is added before the task is marked COMPLETED, so a COMPLETED task always has
        // its image entry in place.
        preferences.addGeneratedImage(image)
        preferences.setImageHistoryUnread(true)
        preferences.updateImageGenerationTask(task.id) {
            it.copy(
                status = ImageGenerationTaskStatus.COMPLETED,
                message = if (resultWarning.isBlank()) "生成完成" else "生成完成，附加信息异常",
                progress = 1f,
                updatedAt = System.currentTimeMillis(),
                resultImageId = image.id,
                resultWarning = resultWarning,
                localPath = localPath,
                error = ""
            )
        }
        return Result.success()
    }

    /**
     * Progress is clamped to 0..1, so 1.3 is stored as 1.0. When the stored task is terminal and
     * the new status is INTERRUPTED, the old message is kept.
     */
    internal fun updateTask(
        taskId: String,
        status: ImageGenerationTaskStatus,
        progress: Float,
        message: String,
        logLine: String
    ) {
        // Log lines are stripped of addresses before UserFacingGenerationLog formats them.
        val safeMessage = UserFacingGenerationLog.imageLine(sanitizeLogText(logLine))
        preferences.updateImageGenerationTask(taskId) {
            it.copy(
                status = status,
                progress = progress.coerceIn(0f, 1f),
                message = if (it.status.isTerminal && status == ImageGenerationTaskStatus.INTERRUPTED) it.message else message,
                logs = preferences.appendTaskLog(it.logs, safeMessage),
                updatedAt = System.currentTimeMillis()
            )
        }
    }

    /**
     * hasDefinitiveTaskFailure on the sanitized text decides the outcome: FAILED with a user
     * message, or INTERRUPTED with a retry-later note.
     */
    private fun failTask(taskId: String, message: String) {
        val safeMessage = sanitizeLogText(message)
        preferences.updateImageGenerationTask(taskId) {
            val terminalMessage = safeMessage.hasDefinitiveTaskFailure()
            it.copy(
                status = if (terminalMessage) ImageGenerationTaskStatus.FAILED else ImageGenerationTaskStatus.INTERRUPTED,
                message = if (terminalMessage) "任务无法继续" else "等待查询",
                logs = preferences.appendTaskLog(it.logs, UserFacingGenerationLog.imageLine(safeMessage)),
                updatedAt = System.currentTimeMillis(),
                error = if (terminalMessage) ImageGenerationFailure.userMessage(safeMessage)
                else "恢复查询暂时失败，可稍后重试"
            )
        }
    }

    /**
     * Replaces http or https URLs and bare host names ending in .com, .net, .cn, .cc or .org, with
     * an optional port and path, by a placeholder. Matches stop at whitespace, ), ], }, > or a
     * comma, so "see api.example.net:8443/v1)" keeps its closing parenthesis.
     */
    internal fun sanitizeLogText(value: String): String {
        if (value.isBlank()) return value
        return value
            .replace(Regex("""(?i)https?://[^\s)\]}>,]+"""), "[地址已隐藏]")
            .replace(Regex("""(?i)\b(?:api\.)?[a-z0-9][a-z0-9.-]*\.(?:com|net|cn|cc|org)(?::\d+)?(?:/[^\s)\]}>,]*)?"""), "[地址已隐藏]")
    }

    /**
     * Always leaves the task INTERRUPTED. The error text depends on whether the message counts as
     * a definitive failure.
     */
    private fun markSubmissionOutcomeUnknown(taskId: String, message: String) {
        preferences.updateImageGenerationTask(taskId) {
            it.copy(
                status = ImageGenerationTaskStatus.INTERRUPTED,
                message = "等待查询",
                logs = preferences.appendTaskLog(it.logs, UserFacingGenerationLog.imageLine(message)),
                updatedAt = System.currentTimeMillis(),
                error = if (message.hasDefinitiveTaskFailure()) ImageGenerationFailure.userMessage(message)
                else "云端是否收到任务尚未确认，可重新提交任务查询结果"
            )
        }
    }

    /**
     * The first matching rule wins, so order matters: "upload complete" hits the upload rule and
     * gives at least 0.20, not 0.92. Polling lines creep forward, for example 0.80 → 0.825 → 0.85
     * → 0.875 → 0.88, and stop there.
     */
    internal fun inferProgress(line: String, current: Float): Float = line.lowercase().let { text ->
        when {
            "上传" in text || "upload" in text -> max(current, 0.20f)
            "post " in text || "提交" in text -> max(current, 0.34f)
            "等待上游响应" in text -> (current + 0.02f).coerceAtMost(0.86f)
            "恢复查询" in text || "继续查询" in text -> (current + 0.02f).coerceAtMost(0.88f)
            "轮询" in text || "poll" in text -> (current + 0.025f).coerceAtMost(0.88f)
            "url" in text || "完成" in text -> max(current, 0.92f)
            else -> max(current, 0.14f)
        }
    }

    /**
     * Matching is case-insensitive and the first hit wins, so a line containing both poll and POST
     * reports the polling status.
     */
    internal fun statusFromLog(line: String): String = when {
        line.contains("恢复查询", true) || line.contains("继续查询", true) -> "查询已提交任务"
        line.contains("等待上游响应", true) -> "等待云端响应"
        line.contains("轮询", true) || line.contains("poll", true) -> "等待云端结果"
        line.contains("上传", true) || line.contains("upload", true) -> "上传参考图片"
        line.contains("自动适配", true) -> "自动适配协议"
        line.contains("POST", true) || line.contains("提交", true) -> "提交生成请求"
        else -> "生成处理中"
    }

    /**
     * Returns the saved path, or an empty string when nothing usable was written. A bad Base64
     * payload or a network error throws to the caller instead of returning empty.
     */
    private fun saveResultImage(taskId: String, imageUrl: String): String {
        val directory = AccountStorage.directory(applicationContext, "images")
        val target = File(directory, "img_$taskId.jpg")
        if (imageUrl.startsWith("data:", ignoreCase = true)) {
            // Only the text after the first comma is decoded; a data URL with no comma, or nothing
            // after it, yields an empty path.
            val base64 = imageUrl.substringAfter(',', "")
            if (base64.isBlank()) return ""
            target.writeBytes(Base64.decode(base64, Base64.DEFAULT))
            return target.takeIf { it.isFile && it.length() > 0L }?.absolutePath.orEmpty()
        }
        // A new client is built on each call, with a 30-second connect timeout and a 120-second
        // read timeout. execute blocks the calling thread until the response arrives.
        val response = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
            .newCall(Request.Builder().url(imageUrl).build())
            .execute()
        response.use { result ->
            if (!result.isSuccessful) return ""
            result.body?.byteStream()?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }
        return target.takeIf { it.isFile && it.length() > 0L }?.absolutePath.orEmpty()
    }

    /**
     * The notification is tied to this worker's id through workerForegroundInfo.
     */
    private fun createForegroundInfo(message: String): ForegroundInfo =
        workerForegroundInfo(applicationContext, id, CHANNEL_ID, "图片生成任务", "显示图片生成、协议适配和结果保存状态", message)

    companion object {
        const val KEY_TASK_ID = "image_generation_task_id"
        const val KEY_RECOVER_ONLY = "image_generation_recover_only"
        // Each enqueued request is tagged with this prefix plus the task id.
        const val TAG_PREFIX = "image_generation_task_"
        private const val SERVER_IMAGE_TASK_PREFIX = "server-image-task-"
        private const val CHANNEL_ID = "image_generation_tasks"
        // Twenty minutes in milliseconds: 20 × 60 × 1000 = 1,200,000.
        private const val LOCK_TIMEOUT_MS = 20L * 60 * 1_000

        // The unique work name is derived from the task id alone, so every enqueue for a given
        // task shares one name.
        fun uniqueWorkName(taskId: String) = "image_generation_$taskId"

        // Re-enqueues QUEUED and RUNNING tasks, and INTERRUPTED tasks that hold a unified task id.
        // recoverOnly is false only for a QUEUED task without one, which therefore gets a fresh
        // submission.
        fun recoverPending(context: Context) {
            PreferencesManager(context.applicationContext).getImageGenerationTasks()
                .filter {
                    !it.id.startsWith(SERVER_IMAGE_TASK_PREFIX) && (
                    it.status == ImageGenerationTaskStatus.QUEUED ||
                            it.status == ImageGenerationTaskStatus.RUNNING ||
                            (it.status == ImageGenerationTaskStatus.INTERRUPTED && UnifiedAppApi.isTask(it.relayJobId))
                    )
                }
                .forEach { task ->
                    val recoverOnly = UnifiedAppApi.isTask(task.relayJobId) ||
                        task.status != ImageGenerationTaskStatus.QUEUED
                    val request = OneTimeWorkRequestBuilder<ImageGenerationWorker>()
                        .setInputData(
                            workDataOf(
                                KEY_TASK_ID to task.id,
                                KEY_RECOVER_ONLY to recoverOnly
                            )
                        )
                        .addTag(TAG_PREFIX + task.id)
                        .build()
                    // With KEEP, a request is dropped while unique work of the same name is still
                    // pending or running.
                    WorkManager.getInstance(context).enqueueUniqueWork(
                        uniqueWorkName(task.id),
                        ExistingWorkPolicy.KEEP,
                        request
                    )
                }
        }

        // Always enqueues in recover-only mode, so the worker resumes the task and does not
        // resubmit a QUEUED one.
        fun enqueueRecovery(context: Context, taskId: String) {
            if (taskId.isBlank()) return
            val request = OneTimeWorkRequestBuilder<ImageGenerationWorker>()
                .setInputData(workDataOf(KEY_TASK_ID to taskId, KEY_RECOVER_ONLY to true))
                .addTag(TAG_PREFIX + taskId)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                uniqueWorkName(taskId),
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        fun deleteTaskReferenceFiles(context: Context, taskId: String) {
            val root = File(context.filesDir, "image_generation_tasks")
            val target = File(root, taskId)
            // The canonical-path check deletes only a directory strictly inside the root, so an id
            // such as "../x" that resolves outside it is skipped.
            if (target.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
                target.deleteRecursively()
            }
        }
    }
}

/** A worker's ongoing foreground notification on its own channel; its id comes from the work id. */
internal fun workerForegroundInfo(
    context: Context,
    workId: UUID,
    channelId: String,
    channelName: String,
    channelDescription: String,
    message: String
): ForegroundInfo {
    // Channels exist only from API 26; creating one with an existing id does not add a duplicate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW).apply {
                description = channelDescription
            }
        )
    }
    // Progress is set as indeterminate, so the 100 and 0 values are not shown.
    val notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle("绘语 AI")
        .setContentText(message)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(100, 0, true)
        .build()
    // The mask clears the sign bit, so a hashCode of -5 becomes 2,147,483,643, and a result of 0
    // is raised to 1.
    val notificationId = workId.hashCode() and Int.MAX_VALUE
    return ForegroundInfo(
        notificationId.coerceAtLeast(1),
        notification,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The data-sync service type is passed from API 29, and 0 below that.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else 0
    )
}
