/*
 * Submits one storyboard shot to a user-configured video generation service, and also runs a
 * single status poll or downloads the finished file. submit and pollOnce move onto Dispatchers.IO
 * and hand off to submitVideoTask and pollOnceWork. The request builders here (submitToApis,
 * submitKling, submitGeneric) shape JSON bodies and pass each one to postSubmission, which makes
 * the authenticated POST and turns the reply into a VideoSubmitResult that holds either a ready
 * video URL or a task ID plus a poll URL. Each failure carries a failureCategory string from
 * classifyFailure: "validation" makes the callers retry with smaller bodies, and "endpoint" moves
 * them to the next candidate URL. The shared OkHttpClient and learnedAuthModes are process-wide
 * state, so an auth mode that worked once is tried first on later calls for the same base URL and
 * key.
 */
package com.calsatec.data

import android.content.Context
import android.util.Base64
import android.util.Log
import com.calsatec.model.ModelCapability
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoReferenceAsset
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 向用户配置的视频服务提交、轮询并下载单个分镜视频。
 */
object VideoGenerationProtocol {

    /**
     * One client serves submissions, reference uploads and result fetches. It allows 35 seconds to
     * connect and 120 seconds for each read or write, and the write limit also covers the
     * multipart upload of whole reference files.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(35, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * Remembers which AuthMode succeeded, keyed by authPreferenceKey. It is written only after a
     * successful submission in executeAuthenticatedSubmission and read by authModes, which puts
     * the remembered mode first. It lives only in memory for the life of the process, and the
     * concurrent map lets parallel IO-thread submissions update it.
     */
    private val learnedAuthModes = ConcurrentHashMap<String, AuthMode>()

    private const val TAG = ""
    /**
     * findString checks these keys in insertion order at each object level before it descends into
     * children, so an earlier key at a shallower level wins over a later one.
     */
    private val TASK_ID_KEYS = setOf("task_id", "taskId", "task_ids", "taskIds", "request_id", "requestId", "job_id", "jobId", "prediction_id", "predictionId", "")
    /**
     * Only postSubmission reads these keys. When none of them holds a value, the poll URL is built
     * from a capability template or from the submit endpoint's shape.
     */
    private val POLL_URL_KEYS = setOf("poll_url", "status_url", "query_url", "task_url")
    internal val RESULT_ENDPOINT_KEYS = setOf("result_url", "resultUrl", "output_url", "outputUrl", "download_url", "downloadUrl")
    internal val STATUS_KEYS = setOf("task_status", "status", "state", "phase", "status_group", "status_cn")
    /**
     * findVideoUrl tries these keys in order at each level and accepts a value only if
     * isPotentialVideoLocation approves it, so the generic "url" and "path" lose to named video
     * fields at the same level. An array under one of these keys reads through optString as JSON
     * text and is rejected, so its items are reached only by recursive descent.
     */
    private val VIDEO_URL_KEYS = setOf(
        "video_url", "videoUrl", "video", "videos", "video_urls", "videoUrls",
        "output_url", "outputUrl", "result_url", "resultUrl", "media_url", "mediaUrl",
        "download_url", "downloadUrl", "download", "play_url", "playUrl",
        "playback_url", "playbackUrl", "file_url", "fileUrl", "source_url", "sourceUrl",
        "url", "path"
    )
    /**
     * Callers join this set with MESSAGE_KEYS, and set addition keeps order, so a specific error
     * field is preferred over a general "message" field in the same object.
     */
    internal val ERROR_KEYS = setOf("error_message", "errorMessage", "error_msg", "task_status_msg", "error", "detail", "details", "reason", "", "", "")
    internal val MESSAGE_KEYS = setOf("message", "msg", "status_message")

    /** 按 failureCategory 把内部错误值映射为具体处置建议，原始错误放在末行供诊断。 */
    fun actionableSubmitError(result: VideoSubmitResult): String {
        // postSubmission puts the RETRY_ENDPOINT: marker in front of 404 and 405 errors. It is
        // removed here so the user never sees it.
        val rawError = result.error.removePrefix("RETRY_ENDPOINT:").ifBlank { "" }
        // With no category there is no advice to give, so the bare error is returned without the
        // extra advice line.
        val category = result.failureCategory
            .ifBlank { return rawError }
        // The result is an advice line, a newline, then the raw error. For example, category
        // "rate_limit" gives the throttling advice followed by the HTTP detail text. Any category
        // not listed, such as "upstream", goes to the else branch.
        return when (category) {
            "response"    -> "任务可能已经提交，但返回结构无法识别。为避免重复扣费，系统没有自动重复提交。"
            "endpoint"    -> "未找到兼容的提交接口，请检查服务商文档或更新能力库。"
            "auth"        -> ""
            "quota"       -> ""
            "rate_limit"  -> "请求受到限流，请稍后重试或降低并发数量。"
            "model"       -> "云端未开放该模型或当前账户无权使用，请重新选择可用模型。"
            "content_policy" -> ""
            "capacity"    -> "当前模型服务繁忙，请稍后重试或更换模型。"
            "validation"  -> "模型参数自动精简后仍未通过，请查看日志中的字段提示并更新模型能力配置。"
            else          -> ""
        } + "\n" + rawError
    }

    /** 在 IO 线程提交单个分镜的视频生成任务。 */
    suspend fun submit(
        preferences: PreferencesManager,
        config: MotionApiConfig,
        shot: StoryboardShot,
        assets: List<VideoReferenceAsset>,
        onLog: (String) -> Unit = {},
        capability: ModelCapability? = null,
        preferredEndpoint: String = "",
        attemptId: String = "",
    ): VideoSubmitResult = withContext(Dispatchers.IO) {
        // The arguments are passed in a different order than submit declares them (config before
        // preferences, and attemptId earlier), so they must line up with submitVideoTask's own
        // parameter order.
        submitVideoTask(
            config,
            preferences,
            shot,
            assets,
            attemptId,
            onLog,
            capability,
            preferredEndpoint,
        )
    }

    /** 在 IO 线程执行一次任务状态查询。 */
    suspend fun pollOnce(
        preferences: PreferencesManager,
        config: MotionApiConfig,
        taskId: String,
        pollUrl: String,
        onLog: (String) -> Unit = {},
        capability: ModelCapability? = null,
    ): VideoPollResult = withContext(Dispatchers.IO) {
        pollOnceWork(config, taskId, preferences, onLog, pollUrl, capability)
    }

    internal fun isBuiltInRelayConfig(config: MotionApiConfig): Boolean =
        config.id.startsWith("builtin-video", ignoreCase = true) ||
            config.provider.equals("minimax_h3", ignoreCase = true) ||
            config.provider.equals("hongniao_openapi", ignoreCase = true)

    /** 下载结果视频；连接中断时最多尝试 3 次，只有最后一次把详细日志交给调用方。 */
    suspend fun download(
        context: Context,
        config: MotionApiConfig,
        videoUrl: String,
        taskId: String,
        onLog: (String) -> Unit = {},
    ): String? {
        // There are three attempts. The first two get a no-op logger, so their per-attempt errors
        // stay hidden, and only the third reports through onLog. Every null from downloadOnce
        // counts as a failed attempt, whatever its cause.
        repeat(3) { attempt ->
            val quietAttempt = attempt < 2
            downloadOnce(
                context,
                config,
                videoUrl,
                taskId,
                if (quietAttempt) { _: String -> } else onLog,
            )?.let {
                // This message appears only when an earlier attempt failed, so a first-try success
                // logs nothing extra.
                if (attempt > 0) onLog("网络恢复，视频下载重试成功")
                return it
            }
            // The waits grow linearly: 1.5 s after the first failure and 3 s after the second.
            // After the third failure there is no wait, and the function falls through to return
            // null.
            if (quietAttempt) {
                onLog("视频下载连接中断，正在自动重试 ${attempt + 1}/3")
                delay(1_500L * (attempt + 1))
            }
        }
        return null
    }

    private suspend fun downloadOnce(
        context: Context,
        config: MotionApiConfig,
        videoUrl: String,
        taskId: String,
        onLog: (String) -> Unit = {},
    ): String? = withContext(Dispatchers.IO) {
        VideoGenerationProtocolDownloadOnce(context, config, videoUrl, taskId, onLog).download()
    }

    /** toapis 平台：先上传参考素材，再提交生成任务。 */
    internal fun submitToApis(
        config: MotionApiConfig,
        shot: StoryboardShot,
        assets: List<VideoReferenceAsset>,
        onLog: (String) -> Unit,
    ): VideoSubmitResult {
        // A null limit means the model has no known cap, so every image asset is kept.
        val referenceLimit = toApisReferenceImageLimit(config.selectedModel)
        // Any asset whose MIME type does not start with video/ is treated as an image, including
        // unknown or blank types.
        val imageAssets = assets.filterNot { it.mimeType.startsWith("video/", true) }
        val videoAssets = assets.filter { it.mimeType.startsWith("video/", true) }
        // When a cap applies, selectFrameAware keeps the first-frame and last-frame references
        // ahead of middle images.
        val selectedImages = referenceLimit
            ?.let { limit -> selectFrameAware(imageAssets, limit, shot) }
            ?: imageAssets
        // Only images can be trimmed here. Video assets are never dropped by this path.
        if (selectedImages.size < imageAssets.size) {
            onLog("当前模型最多支持 ${selectedImages.size} 张参考图，已优先保留首帧和尾帧")
        }
        val imageUrls = mutableListOf<String>()
        val videoUrls = mutableListOf<String>()
        // Images are uploaded before videos, one after another. The first failed upload aborts the
        // whole submission before any generation request is sent.
        val uploads = selectedImages + videoAssets
        uploads.forEachIndexed { index, asset ->
            onLog("${if (asset.mimeType.startsWith("video/", true)) "" else ""} ${index + 1}/${uploads.size}")
            // uploadToApis returns a pair: a success flag, plus either the hosted URL or an error
            // message. Network exceptions are not caught here.
            val upload = uploadToApis(config, File(asset.localPath), asset.mimeType)
            if (!upload.first) return VideoSubmitResult(false, error = upload.second)
            if (asset.mimeType.startsWith("video/", true)) videoUrls += upload.second else imageUrls += upload.second
        }

        // duration is sent only when the shot's duration mode is "custom". aspect_ratio and
        // resolution are left out when isAutomaticVideoParameter says the value is automatic, so
        // the service picks them.
        val body = JSONObject().apply {
            put("model", config.selectedModel)
            put("prompt", buildGenerationPrompt(shot))
            if (shot.durationMode == "custom") put("duration", shot.durationSeconds)
            if (!isAutomaticVideoParameter(shot.ratio)) put("aspect_ratio", shot.ratio)
            if (!isAutomaticVideoParameter(shot.resolution)) put("resolution", shot.resolution)
            if (imageUrls.isNotEmpty()) put("image_urls", JSONArray(imageUrls))
            if (videoUrls.isNotEmpty()) put("video_urls", JSONArray(videoUrls))
            if (config.selectedModel.contains("seedance-2", true) && shot.audioMode == "") put("generate_audio", false)
        }
        val endpoint = toApisUrl(config.baseUrl, "videos/generations")
        // The first attempt sends the full body. Success, or any failure other than a validation
        // failure, goes straight back to the caller.
        var result = postSubmission(config, endpoint, body, onLog, null)
        if (result.success || result.failureCategory != "validation") return result
        // Each variant is a deep copy made by a JSON text round trip, so the original body stays
        // unchanged for the later field-stripping fallbacks. Each copy swaps video_urls for a
        // different video field name, and all but the last keep only the first video.
        if (videoUrls.isNotEmpty()) {
            listOf(
                "" to JSONObject(body.toString()).apply { remove("video_urls"); put("video_url", videoUrls.first()) },
                "reference_video_url 字段" to JSONObject(body.toString()).apply { remove("video_urls"); put("reference_video_url", videoUrls.first()) },
                "reference_videos 字段" to JSONObject(body.toString()).apply { remove("video_urls"); put("reference_videos", JSONArray(videoUrls)) },
            ).forEach { (label, adjusted) ->
                onLog("视频参考字段未通过，自动尝试：$label")
                result = postSubmission(config, endpoint, adjusted, onLog, null)
                if (result.success) return result
                if (result.failureCategory != "validation") return result
            }
        }
        // The fallback bodies are built from the most recent validation error, so a field named in
        // that error is removed first.
        for ((label, adjusted) in toApisFallbackBodies(body, result.error)) {
            onLog("云端参数未通过，自动尝试：$label")
            result = postSubmission(config, endpoint, adjusted, onLog, null)
            if (result.success) { onLog("云端参数自动适配成功：$label"); return result }
            // A failure that is not a validation failure stops the loop, and that failure becomes
            // the returned result.
            if (result.failureCategory != "validation") break
        }
        // If every variant fails validation, the result of the last attempt is returned, not the
        // first.
        return result
    }

    /** 校验失败后逐步去掉可选参数重试；错误信息点名的字段优先去掉。 */
    private fun toApisFallbackBodies(
        original: JSONObject,
        error: String,
    ): List<Pair<String, JSONObject>> {
        // These are the only fields that may be removed, in this order. model, prompt and the
        // reference URL fields are always kept.
        val optional = listOf("resolution", "duration", "aspect_ratio", "generate_audio")
        val orderedGroups = mutableListOf<List<String>>()
        // A field is targeted when the error text names it, ignoring case; an error that only
        // mentions "ratio" targets aspect_ratio. For example, "invalid duration" targets duration
        // alone.
        val targeted = optional.filter { field -> error.contains(field, true) || field == "aspect_ratio" && error.contains("ratio", true) }
        // All targeted fields are removed together in the first attempt.
        if (targeted.isNotEmpty()) orderedGroups += targeted
        // Each untargeted field present in the body extends a growing set. For a body with
        // resolution, duration and aspect_ratio and an error naming duration, the groups are
        // [duration], [duration, resolution] and [duration, resolution, aspect_ratio].
        val sequential = linkedSetOf<String>().apply { addAll(targeted) }
        optional.forEach { field ->
            if (!original.has(field)) return@forEach
            if (!sequential.add(field)) return@forEach
            orderedGroups += sequential.toList()
        }
        // The last group removes every optional field present. In the example above it produces
        // the same body as the third group, and the body-level distinctBy drops it.
        if (optional.any { original.has(it) }) orderedGroups += optional.filter { original.has(it) }
        // Groups whose fields are all missing from the body yield nothing, and distinctBy on the
        // serialized body keeps only one attempt per distinct request.
        return orderedGroups.distinct().mapNotNull { fields ->
            val adjusted = JSONObject(original.toString())
            val removed = fields.filter { adjusted.has(it) }
            removed.forEach { adjusted.remove(it) }
            if (removed.isEmpty()) null else ("" + removed.joinToString("")) to adjusted
        }.distinctBy { it.second.toString() }
    }

    /** Seedance 1.0 Pro-Fast 最多 1 张、Pro-Quality 最多 2 张参考图，其余按统一规格表。 */
    private fun toApisReferenceImageLimit(model: String): Int? {
        // The two name substrings override the profile table. Any other model falls back to
        // unifiedVideoProfile, and null means no cap.
        val normalized = model.lowercase()
        return when {
            normalized.contains("seedance-1-0-pro-fast") -> 1
            normalized.contains("seedance-1-0-pro-quality") -> 2
            else -> unifiedVideoProfile(model)?.maxImages
        }
    }

    /** 可灵图生视频协议：单张图片以 Base64 传入。 */
    internal fun submitKling(
        config: MotionApiConfig,
        shot: StoryboardShot,
        assets: List<VideoReferenceAsset>,
        onLog: (String) -> Unit,
    ): VideoSubmitResult {
        // normalizeBase guarantees a trailing slash, so the relative segments below are simply
        // appended.
        val root = normalizeBase(config.baseUrl)
        val images = assets.filterNot { it.mimeType.startsWith("video/", true) }
        val videos = assets.filter { it.mimeType.startsWith("video/", true) }
        // The video check runs before any network call, so an unusable request never reaches the
        // service.
        if (videos.isNotEmpty()) return VideoSubmitResult(false, error = "当前可灵图生视频协议不接受参考视频，请使用支持视频参考的模型或动作迁移功能")
        // Only the first image is used. Any further image assets are ignored without a log line.
        val firstImage = images.firstOrNull()
        val imageToVideo = firstImage != null
        val endpoint = root + "videos/" + if (imageToVideo) "" else ""
        val body = JSONObject().apply {
            put("model_name", config.selectedModel)
            put("prompt", buildGenerationPrompt(shot))
            if (shot.durationMode == "custom") put("duration", shot.durationSeconds.toString())  // Kling: string 类型
            if (!isAutomaticVideoParameter(shot.ratio)) put("aspect_ratio", shot.ratio)
            // The image goes inline as a Base64 data URI through fileData, so the whole file is
            // read into memory and put in the JSON body.
            if (firstImage != null) put("image", fileData(firstImage))
            if (!isAutomaticVideoParameter(shot.resolution)) put("mode", if (shot.resolution.equals("", true) || shot.resolution.equals("", true)) "" else "")
        }
        // No capability is passed, so the task ID and result URL are found by the generic key
        // search in postSubmission.
        return postSubmission(config, endpoint, body, onLog, null)
    }

    /**
     * 各中转站的请求字段并不一致：先按能力库或常见字段提交，
     * 遇到校验错误后自动尝试精简或替换字段，再换下一个候选端点。
     */
    internal fun submitGeneric(
        config: MotionApiConfig,
        shot: StoryboardShot,
        assets: List<VideoReferenceAsset>,
        onLog: (String) -> Unit,
        capability: ModelCapability?,
        preferredEndpoint: String,
    ): VideoSubmitResult {
        // A trailing slash is guaranteed, so every fixed candidate path below is appended
        // directly.
        val root = normalizeBase(config.baseUrl)
        val images = assets.filterNot { it.mimeType.startsWith("video/", true) }
        val videos = assets.filter { it.mimeType.startsWith("video/", true) }
        // The capability's request path is preferred over its endpoint submitPath. A blank path
        // gives no capability endpoint, and resolveCapabilityEndpoint adds the configured host to
        // a relative path.
        val capabilityEndpoint = capability
            ?.let { capabilitySubmitPath(it) }
            ?.takeIf { it.isNotBlank() }
            ?.let { resolveCapabilityEndpoint(config.baseUrl, it) }
        // A remembered endpoint is used only when its scheme, host and port match the current base
        // URL. A blank or unparsable value fails sameOrigin and is dropped.
        val learnedEndpoint = preferredEndpoint
            .takeIf { sameOrigin(config.baseUrl, it) }
        // Candidates are tried in this order. distinct removes repeats, so a learned endpoint that
        // equals a fixed path is tried once, in its earlier position.
        val candidateEndpoints = listOfNotNull(
            capabilityEndpoint,
            learnedEndpoint,
            root + "media/generate",
            root + "videos/generations",
            root + "video/generations",
            root + "videos/" + when {
                videos.isNotEmpty() -> ""
                images.isNotEmpty() -> ""
                else -> ""
            },
        ).distinct()
        if (capabilityEndpoint == null && learnedEndpoint != null) {
            onLog("使用本机成功记录中的视频提交端点")
        }
        // 逐个上传参考素材；任一失败则全部回退为 data URI。
        val hostedReferences = if (config.baseUrl.contains("", true)) {
            buildMap {
                for (asset in images + videos) {
                    val uploaded = uploadReferenceMedia(
                        config,
                        File(asset.localPath),
                        asset.mimeType,
                        onLog,
                    )
                    if (uploaded.isFailure) {
                        onLog(uploaded.exceptionOrNull()?.message ?: "参考素材上传失败")
                        break
                    }
                    put(asset.id, uploaded.getOrThrow())
                }
            }.takeIf { it.size == images.size + videos.size }
        } else null
        // A blank hosted URL for a single asset falls back to that asset's data URI, even when the
        // other assets have hosted URLs.
        val imageData = images.map { asset -> hostedReferences?.get(asset.id)?.takeIf { it.isNotBlank() } ?: fileData(asset) }
        val videoData = videos.map { asset -> hostedReferences?.get(asset.id)?.takeIf { it.isNotBlank() } ?: fileData(asset) }
        // 参考图数量上限：能力库声明优先，其次统一规格表。
        val referenceLimit = capability?.let { capabilityImageLimit(it) }?.takeIf { it > 0 }
            ?: unifiedVideoProfile(config.selectedModel)?.maxImages
            ?: imageData.size
        // selectFrameAware treats the first and last entries as the first-frame and last-frame
        // images, so imageData must keep the asset order.
        val selectedImages = selectFrameAware(imageData, referenceLimit, shot)
        if (selectedImages.size < imageData.size) {
            onLog("当前模型最多支持 ${selectedImages.size} 张参考图，已优先保留首帧和尾帧")
        }
        // This body is shared by every candidate that gets neither a capability mapping nor the
        // unified-media shape. Each setting is written under two synonymous keys.
        val common = commonBody(config, shot)
        if (selectedImages.isNotEmpty()) {
            val first = selectedImages.first()
            // The same images go under four field names (single value, single URL, array and
            // object list) so that services reading any one of them find the references.
            common.put("image", first).put("image_url", first).put("images", JSONArray(selectedImages))
            common.put("image_list", JSONArray().apply { selectedImages.forEach { put(JSONObject().put("image_url", it)) } })
        }
        // The video fields are added last, so a service that reads both image and video keys sees
        // both.
        appendVideoReferenceFields(common, videoData)
        var lastFailure = VideoSubmitResult(false, error = "没有可用的视频生成接口")
        // The first validation failure is reported over later ones, so the caller sees that error
        // instead of, say, a 404 from a candidate tried afterwards.
        var firstValidationFailure: VideoSubmitResult? = null
        // Each candidate gets one primary body and then, on validation failure, a series of
        // fallback bodies before the loop decides whether to move on.
        candidateEndpoints.forEach { endpoint ->
            val isUnifiedMedia = endpoint.contains("/media/generate", true)
            // The capability mapping applies only to the endpoint that the capability itself
            // declared. Other candidates get the common or unified body.
            val endpointCapability = capability?.takeIf { endpoint == capabilityEndpoint }
            val body = if (endpointCapability != null) {
                onLog("使用能力库声明式请求映射")
                declarativeBody(config, shot, selectedImages, videoData, endpointCapability)
            }
            else if (isUnifiedMedia) {
                onLog("")
                unifiedMediaBody(config, shot, selectedImages, onLog).also { appendVideoReferenceFields(it, videoData) }
            }
            else common
            // The capability is passed on every candidate, so postSubmission can read task IDs and
            // result URLs through the capability's declared paths even on fixed endpoints.
            lastFailure = postSubmission(config, endpoint, body, onLog, capability)
            if (lastFailure.success) return lastFailure
            if (lastFailure.failureCategory == "validation" && firstValidationFailure == null) {
                firstValidationFailure = lastFailure
            }
            // For the unified media endpoint, its own spec-stripping steps come first, followed by
            // the generic minimal bodies.
            if (lastFailure.failureCategory == "validation") {
                // 统一媒体接口先逐步去掉规格参数，再尝试各种精简请求体。
                val fallbackBodies = buildList {
                    if (isUnifiedMedia) {
                        addAll(unifiedMediaFallbackBodies(body))
                    }
                    addAll(minimalFallbackBodies(config, shot, selectedImages, videoData))
                }
                for ((label, fallback) in fallbackBodies) {
                    onLog("参数校验未通过，自动尝试：$label")
                    lastFailure = postSubmission(config, endpoint, fallback, onLog, capability)
                    if (lastFailure.success) {
                        onLog("精简参数适配成功，已记住当前端点")
                        return lastFailure
                    }
                    if (lastFailure.failureCategory == "validation" && firstValidationFailure == null) {
                        firstValidationFailure = lastFailure
                    }
                    // A failure that is not a validation failure ends the fallbacks for this
                    // endpoint. The check below then decides whether to go on to the next
                    // candidate.
                    if (lastFailure.failureCategory != "validation") break
                }
            }
            // Only "endpoint" and "validation" failures move on to the next candidate. For
            // example, a 401 on the first candidate returns at once, without trying the rest.
            if (lastFailure.failureCategory !in setOf("endpoint", "validation")) return lastFailure
        }
        // The marker is removed because this failure goes straight to the caller and the UI.
        val finalFailure = firstValidationFailure ?: lastFailure
        return finalFailure.copy(error = finalFailure.error.removePrefix("RETRY_ENDPOINT:"))
    }

    /**
     * Bodies without a params object get no unified-media fallbacks.
     */
    private fun unifiedMediaFallbackBodies(original: JSONObject): List<Pair<String, JSONObject>> {
        val params = original.optJSONObject("params") ?: return emptyList()
        val steps = mutableListOf<Pair<String, JSONObject>>()
        // 未通过时逐步移除规格参数，改由云端决定。
        if (params.has("duration")) {
            steps += "移除固定时长，改由云端自动决定" to unifiedMediaFallbackBodiesWithout(original, "duration")
        }
        // The bound reference params::has tests each key against the params object.
        if (listOf("resolution", "quality", "mode").any(params::has)) {
            steps += "" to
                    unifiedMediaFallbackBodiesWithout(original, "duration", "resolution", "quality", "mode")
        }
        if (params.has("aspect_ratio")) {
            steps += "使用云端默认时长、清晰度和比例" to
                    unifiedMediaFallbackBodiesWithout(original, "duration", "resolution", "quality", "mode", "aspect_ratio")
        }
        // Removing keys that are not present leaves the body unchanged, so deduplicating by JSON
        // text avoids resending the same request.
        return steps.distinctBy { it.second.toString() }
    }

    /**
     * The deep copy keeps the caller's body intact. If the copy has no params object, it is
     * returned unchanged.
     */
    private fun unifiedMediaFallbackBodiesWithout(original: JSONObject, vararg keys: String): JSONObject {
        val copy = JSONObject(original.toString())
        val params = copy.optJSONObject("params") ?: return copy
        keys.forEach { params.remove(it) }
        return copy
    }

    private fun minimalFallbackBodies(
        config: MotionApiConfig,
        shot: StoryboardShot,
        images: List<String>,
        videos: List<String>,
    ): List<Pair<String, JSONObject>> {
        // These checks only need the shot's frame IDs to be set and enough images to exist. They
        // do not check that the IDs appear in referenceAssetIds.
        val firstReferenceAssigned = shot.firstFrameReferenceAssetId.isNotBlank() && images.isNotEmpty()
        val lastReferenceAssigned = shot.lastFrameReferenceAssetId.isNotBlank() && images.size > 1
        // Any video outranks images. Then first and last frames need two or more images, several
        // images mean multi-reference, and a single image means first frame.
        val mode = when {
            videos.isNotEmpty() -> ""
            firstReferenceAssigned && lastReferenceAssigned -> "i2v_first_last_frame"
            images.size > 1 -> "multi_ref"
            images.isNotEmpty() -> "i2v_first_frame"
            else -> ""
        }
        // Only this nested body carries the parameters, so the other fallback variants leave
        // duration, ratio and resolution to the service.
        val params = JSONObject().apply {
            put("mode", mode)
            if (shot.durationMode == "custom") put("duration", shot.durationSeconds)
            if (!isAutomaticVideoParameter(shot.resolution)) put("resolution", shot.resolution.lowercase())
            if (!isAutomaticVideoParameter(shot.ratio)) put("aspect_ratio", shot.ratio)
            when (shot.audioMode) {
                "", "" -> put("generate_audio", true)
                "" -> put("generate_audio", false)
            }
        }
        // 按参考素材组合选择嵌套 input 中的媒体字段。
        val mediaBlocks = buildList {
            // Exactly one media group is chosen, in the same order as the mode above, so the
            // nested input agrees with parameters.mode.
            when {
                videos.isNotEmpty() -> add("video_url" to videos.first())
                firstReferenceAssigned && lastReferenceAssigned -> {
                    add("image_url" to images.first())
                    add("end_image_url" to images.last())
                }
                images.size > 1 -> add("reference_images" to JSONArray(images))
                images.isNotEmpty() -> add("image_url" to images.first())
            }
        }
        // The list order is the attempt order: nested input with media and parameters, then nested
        // input with only the prompt, then image-specific and video-specific variants.
        return buildList {
            add("嵌套 input + parameters 字段" to JSONObject().apply {
                put("model", config.selectedModel)
                put("input", JSONObject().apply {
                    put("prompt", buildGenerationPrompt(shot))
                    mediaBlocks.forEach { (key, value) -> put(key, value) }
                })
                // The copy means this body does not share a params object with anything else built
                // here.
                put("parameters", JSONObject(params.toString()))
            })
            add("" to JSONObject().apply {
                put("model", config.selectedModel)
                put("input", JSONObject().apply {
                    put("prompt", buildGenerationPrompt(shot))
                })
            })
            // Image variants cover nested image_url, nested images and the flat reference_media,
            // image, image_url and images fields. Each is built fresh, so none shares state with
            // the others.
            if (images.isNotEmpty()) {
                add("嵌套 input.prompt + input.image_url 字段" to JSONObject().apply {
                    put("model", config.selectedModel)
                    put("input", JSONObject().apply {
                        put("prompt", buildGenerationPrompt(shot))
                        put("image_url", images.first())
                    })
                })
                add("嵌套 input.prompt + input.images 字段" to JSONObject().apply {
                    put("model", config.selectedModel)
                    put("input", JSONObject().apply {
                        put("prompt", buildGenerationPrompt(shot))
                        put("images", JSONArray(images))
                    })
                })
                add("reference_media 字段" to minimalFallbackBodiesBase(config, shot).apply { put("reference_media", JSONArray(images)) })
                add("" to minimalFallbackBodiesBase(config, shot).apply { put("image", images.first()) })
                add("" to minimalFallbackBodiesBase(config, shot).apply { put("image_url", images.first()) })
                add("" to minimalFallbackBodiesBase(config, shot).apply { put("images", JSONArray(images)) })
            }
            // Video variants always send the first video alone, except for the two that take the
            // whole list.
            if (videos.isNotEmpty()) {
                add("嵌套 input.video_url 字段" to JSONObject().apply {
                    put("model", config.selectedModel)
                    put("input", JSONObject().apply {
                        put("prompt", buildGenerationPrompt(shot))
                        put("video_url", videos.first())
                    })
                })
                add("" to minimalFallbackBodiesBase(config, shot).apply { put("video_url", videos.first()) })
                add("" to minimalFallbackBodiesBase(config, shot).apply { put("video_urls", JSONArray(videos)) })
                add("reference_media 视频字段" to minimalFallbackBodiesBase(config, shot).apply { put("reference_media", JSONArray(videos)) })
            }
            // A shot with no references falls back to model and prompt only.
            if (images.isEmpty() && videos.isEmpty()) {
                add("" to minimalFallbackBodiesBase(config, shot))
            }
        }
    }

    private fun minimalFallbackBodiesBase(config: MotionApiConfig, shot: StoryboardShot): JSONObject =
        JSONObject().apply {
            put("model", config.selectedModel)
            put("prompt", buildGenerationPrompt(shot))
        }

    /** 中转站可能把视频放在不同字段；单值与数组两种形态都写入。 */
    private fun appendVideoReferenceFields(body: JSONObject, videos: List<String>) {
        // Nothing is written without videos, which keeps text-only and image-only bodies free of
        // empty video fields.
        if (videos.isEmpty()) return
        val first = videos.first()
        body.put("video", first)
        body.put("video_url", first)
        body.put("videos", JSONArray(videos))
        body.put("video_urls", JSONArray(videos))
        body.put("reference_media", JSONArray(videos))
        // The nested fields are written only when the body already has an input object. They
        // overwrite any values already there.
        body.optJSONObject("input")?.let { input ->
            input.put("video_url", first)
            input.put("video_urls", JSONArray(videos))
        }
    }

    /**
     * 统一媒体接口请求体：规格参数放在 params 中，已知模型按其规格表自动适配比例、清晰度和参考图数量。
     */
    private fun unifiedMediaBody(
        config: MotionApiConfig,
        shot: StoryboardShot,
        images: List<String>,
        onLog: (String) -> Unit,
    ): JSONObject = JSONObject().apply {
        // A null profile means the model is unknown, and the user's ratio and resolution are
        // passed through unchanged.
        val profile = unifiedVideoProfile(config.selectedModel)
        put("model", config.selectedModel)
        put("prompt", buildGenerationPrompt(shot))
        put("params", JSONObject().apply {
            val duration = if (shot.durationMode == "custom") shot.durationSeconds else null
            duration?.let { put("duration", it) }
            // The user's ratio is kept if it is set and the profile lists it (or there is no
            // profile). Otherwise the profile default is used, and with no profile an automatic
            // ratio leaves aspect_ratio out. For example, an unlisted "5:4" on a known model
            // becomes its "16:9" default.
            val ratio = if (!isAutomaticVideoParameter(shot.ratio) && (profile == null || profile.ratios.contains(shot.ratio))) {
                shot.ratio
            } else {
                profile?.defaultRatio
            }
            ratio?.let {
                put("aspect_ratio", it)
                // The adaptation is logged only when the user asked for a specific ratio that was
                // replaced.
                if (it != shot.ratio && !isAutomaticVideoParameter(shot.ratio)) {
                    onLog("当前模型不支持 ${shot.ratio}，画面比例自动适配为 $it")
                }
            }
            // The profile decides the key name through resolutionField, so one model gets its
            // resolution under "size" instead of "resolution".
            if (profile != null) {
                val selectedResolution = closestResolution(
                    requested = shot.resolution,
                    supported = profile.resolutions,
                    defaultValue = profile.defaultResolution,
                )
                put(profile.resolutionField, selectedResolution)
                if (isAutomaticVideoParameter(shot.resolution)) {
                    onLog("自动清晰度按当前模型设置为 $selectedResolution")
                } else if (!selectedResolution.equals(shot.resolution, true)) {
                    onLog("" + shot.resolution + "" + selectedResolution)
                }
            } else if (!isAutomaticVideoParameter(shot.resolution)) {
                put("resolution", shot.resolution.lowercase())
            }
            if (images.isNotEmpty()) {
                // This caps images again with the profile limit, even after submitGeneric has
                // already applied its own cap.
                val selected = selectFrameAware(images, profile?.maxImages ?: images.size, shot)
                put("images", JSONArray(selected))
                if (selected.size < images.size) {
                    onLog("当前模型最多支持 ${selected.size} 张参考图，已自动选取前${selected.size}")
                }
            }
            when (shot.audioMode) {
                "", "" -> put("generate_audio", true)
                "" -> put("generate_audio", false)
            }
        })
    }

    private data class UnifiedVideoProfile(
        val ratios: Set<String>,
        val defaultRatio: String,
        val resolutions: List<String>,
        val defaultResolution: String,
        val resolutionField: String,
        @Suppress("unused")
        val durations: List<Int>,
        val maxImages: Int,
    )

    /**
     * One profile matches by substring and the other only by exact lowercase name, so a variant
     * name with a suffix gets no profile for the second.
     */
    private fun unifiedVideoProfile(model: String): UnifiedVideoProfile? {
        val normalized = model.lowercase()
        return when {
            "pixverse-c1-cankaosheng" in normalized -> UnifiedVideoProfile(
                ratios = setOf("16:9", "9:16", "1:1", "3:4", "4:3", "3:2", "2:3", "21:9"),
                defaultRatio = "16:9",
                resolutions = listOf("", "", "", ""),
                defaultResolution = "",
                resolutionField = "resolution",
                durations = listOf(3, 6, 9, 12, 15),
                maxImages = 4,
            )
            normalized == "grok-video-3" -> UnifiedVideoProfile(
                ratios = setOf("9:16", "16:9", "2:3", "3:2", "1:1"),
                defaultRatio = "16:9",
                resolutions = listOf(""),
                defaultResolution = "",
                resolutionField = "size",
                durations = listOf(6, 10),
                maxImages = 1,
            )
            else -> null
        }
    }

    /**
     * An automatic request returns the default without looking at supported.
     */
    private fun closestResolution(requested: String, supported: List<String>, defaultValue: String): String {
        if (isAutomaticVideoParameter(requested)) return defaultValue
        // A case-insensitive exact match returns the supported spelling, not the requested one.
        supported.firstOrNull { it.equals(requested, true) }?.let { return it }
        val target = Regex("").find(requested)?.value?.toIntOrNull()
            ?: return defaultValue
        // The nearest number wins. A supported entry with no parsable number gets Int.MAX_VALUE
        // and ranks last. minWithOrNull keeps the first of equal minimums, so if entries parse to
        // 720 and 1080 and the request to 900, both are 180 away and the earlier entry is chosen.
        return supported.minWithOrNull(compareBy { resolution ->
            val value = Regex("").find(resolution)?.value?.toIntOrNull()
                ?: Int.MAX_VALUE
            kotlin.math.abs(value - target)
        }) ?: defaultValue
    }

    /**
     * Each setting is written under two synonym keys (duration and seconds, aspect_ratio and
     * ratio, resolution and quality), so services reading either name get the value.
     */
    private fun commonBody(config: MotionApiConfig, shot: StoryboardShot): JSONObject =
        JSONObject().apply {
        put("model", config.selectedModel)
        put("prompt", buildGenerationPrompt(shot))
        if (shot.durationMode == "custom") {
            put("duration", shot.durationSeconds)
            put("seconds", shot.durationSeconds)
        }
        if (!isAutomaticVideoParameter(shot.ratio)) {
            put("aspect_ratio", shot.ratio)
            put("ratio", shot.ratio)
        }
        if (!isAutomaticVideoParameter(shot.resolution)) {
            put("resolution", shot.resolution)
            put("quality", shot.resolution)
        }
        when (shot.audioMode) {
            "" -> put("generate_audio", false)
            "", "" -> put("generate_audio", true)
        }
    }

    /** 按能力库声明的字段映射、取值类型和默认值构造请求体。 */
    private fun declarativeBody(
        config: MotionApiConfig,
        shot: StoryboardShot,
        images: List<String>,
        videos: List<String>,
        capability: ModelCapability,
    ): JSONObject {
        // Request-level mappings override endpoint-level ones only when the request-level value is
        // non-empty. There is no merging key by key.
        val request = capability.request
        val endpoint = capability.endpoint
        val fieldMap = request.fieldMap.ifEmpty { endpoint.fieldMap }
        val valueTypes = request.valueTypes.ifEmpty { endpoint.valueTypes }
        val defaultValues = request.defaultValues.ifEmpty { endpoint.defaultValues }
        val modeValues = request.valueMap["mode"].orEmpty().ifEmpty { endpoint.modeMap }
        // Omitted field names are compared in lowercase, so the capability's omit list is
        // case-insensitive.
        val omitted = request.omitFields.map { it.lowercase() }.toSet()
        // A field is written only if it is not omitted and has a mapped path. Only model and
        // prompt have default paths, so every other field needs a mapping or is silently dropped.
        fun put(body: JSONObject, key: String, value: Any, fallbackDotted: String = "") {
            if (key.lowercase() in omitted) return
            val path = fieldMap[key].orEmpty().ifBlank { fallbackDotted }
            if (path.isBlank()) return
            // The value is first translated through valueMap by its string form, for example a
            // ratio "16:9" to a service-specific label, and then coerced to the declared type.
            val mapped = request.valueMap[key]?.get(value.toString()) ?: value
            putJsonPath(body, path, coerceCapabilityValue(mapped, valueTypes[key]))
        }
        return JSONObject().apply {
            put(this, "model", config.selectedModel, "model")
            put(this, "prompt", buildGenerationPrompt(shot), "prompt")
            (if (shot.durationMode == "custom") shot.durationSeconds else defaultValues["duration"])?.let { put(this, "duration", it) }
            (if (!isAutomaticVideoParameter(shot.ratio)) shot.ratio else defaultValues["ratio"])?.let { put(this, "ratio", it) }
            (if (!isAutomaticVideoParameter(shot.resolution)) shot.resolution else defaultValues["resolution"])?.let { resolution ->
                put(this, "resolution", resolution)
                put(this, "quality", resolution)
            }
            // A capability limit of zero or less means no cap, and all images are sent.
            val limit = capabilityImageLimit(capability).takeIf { it > 0 }
            val selectedImages = limit
                ?.let { selectFrameAware(images, it, shot) }
                ?: images
            // The first and last frames are written directly to their mapped paths. They bypass
            // the omit list and the value mapping, and they are written in addition to the images
            // field.
            if (images.isNotEmpty()) {
                put(this, "images", JSONArray(selectedImages))
                // 首尾帧必须写入当前能力声明的显式位置。
                if (shot.firstFrameReferenceAssetId.isNotBlank() &&
                    shot.referenceAssetIds.contains(shot.firstFrameReferenceAssetId) &&
                    selectedImages.isNotEmpty()
                ) {
                    // The first-frame ID must also be in referenceAssetIds, and the first selected
                    // image is taken to be that frame.
                    fieldMap["first_frame"].orEmpty()
                        .takeIf { it.isNotBlank() }
                        ?.let { putJsonPath(this, it, selectedImages.first()) }
                }
                if (shot.lastFrameReferenceAssetId.isNotBlank() &&
                    shot.referenceAssetIds.contains(shot.lastFrameReferenceAssetId) &&
                    selectedImages.size > 1
                ) {
                    // Two or more selected images are needed, so a single image is never written
                    // as the last frame.
                    fieldMap["last_frame"].orEmpty()
                        .takeIf { it.isNotBlank() }
                        ?.let { putJsonPath(this, it, selectedImages.last()) }
                }
            }
            if (videos.isNotEmpty()) {
                val videosPath = fieldMap["videos"].orEmpty()
                val videoPath = fieldMap["video"].orEmpty()
                // A mapped videos path wins over a video path. A single video goes to the video
                // path as a string, and several go as an array.
                when {
                    videosPath.isNotBlank() -> putJsonPath(this, videosPath, JSONArray(videos))
                    videoPath.isNotBlank() -> putJsonPath(
                        this,
                        videoPath,
                        if (videos.size == 1) videos.first() else JSONArray(videos),
                    )
                    config.baseUrl.contains("", true) ->
                        putJsonPath(this, "params.videos", JSONArray(videos))
                }
            }
            // Video groups are added before image groups. The image group uses the frame-aware
            // selection, not the full image list.
            fieldMap["reference_inputs"].orEmpty().takeIf { it.isNotBlank() }
                ?.takeIf { images.isNotEmpty() || videos.isNotEmpty() }
                ?.let { path ->
                    val groups = JSONArray().apply {
                        if (videos.isNotEmpty()) put(JSONObject().apply { put("type", "video"); put("urls", JSONArray(videos)) })
                        if (images.isNotEmpty()) put(JSONObject().apply { put("type", "image"); put("urls", JSONArray(selectedImages)) })
                    }
                    putJsonPath(this, path, groups)
                }
            // The mode is written only when the capability maps a mode path.
            fieldMap["mode"].orEmpty().takeIf { it.isNotBlank() }?.let { path ->
                val requestMode = requestModeKey(shot, selectedImages.isNotEmpty(), videos.isNotEmpty())
                val fallbackKey = if (videos.isNotEmpty()) "video" else if (requestMode == "text") "text" else "image"
                // Lookup order is the exact mode key, then a broader key, then a literal. For
                // example, a first-frame shot whose map only has "image" gets the "image" value; a
                // video shot with no match at all gets "reference-video".
                val modeValue = modeValues[requestMode]
                    ?: modeValues[fallbackKey]
                    ?: if (videos.isNotEmpty()) "reference-video" else requestMode
                putJsonPath(this, path, coerceCapabilityValue(modeValue, valueTypes["mode"]))
            }
            when (shot.audioMode) {
                "", "" -> if (capability.nativeAudio) put(this, "generate_audio", true)
                "" -> put(this, "generate_audio", false)
            }
        }
    }

    /**
     * Video and image combinations are checked first. Frame-based keys need each frame ID to be
     * set and present in referenceAssetIds.
     */
    private fun requestModeKey(
        shot: StoryboardShot,
        hasImages: Boolean,
        hasVideos: Boolean = false,
    ): String = when {
        hasVideos && hasImages -> "video_image"
        hasVideos -> "video"
        !hasImages -> "text"
        // When both frames are assigned, the combined key takes precedence over the single-frame
        // keys.
        shot.firstFrameReferenceAssetId.isNotBlank() &&
            shot.referenceAssetIds.contains(shot.firstFrameReferenceAssetId) &&
            shot.lastFrameReferenceAssetId.isNotBlank() &&
            shot.referenceAssetIds.contains(shot.lastFrameReferenceAssetId) -> "first_last_frame"
        shot.firstFrameReferenceAssetId.isNotBlank() &&
            shot.referenceAssetIds.contains(shot.firstFrameReferenceAssetId) -> "first_frame"
        shot.lastFrameReferenceAssetId.isNotBlank() &&
            shot.referenceAssetIds.contains(shot.lastFrameReferenceAssetId) -> "last_frame"
        else -> "image"
    }

    /**
     * Intermediate objects are created as needed. For example, "params.videos" on an empty body
     * gives {"params":{"videos":…}}.
     */
    private fun putJsonPath(root: JSONObject, rawPath: String, value: Any?) {
        // Both "." and "/" separate segments, and a leading "$" or separator is dropped, so
        // "$.input.prompt" and "/input/prompt" give the same segments.
        val segments = rawPath.trim().removePrefix("$").trimStart('.', '/')
            .split('.', '/')
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (segments.isEmpty()) return
        var current = root
        // If an intermediate segment holds a non-object value, optJSONObject returns null and a
        // new object replaces that value. Numeric segments are treated as object keys, not array
        // indexes.
        segments.dropLast(1).forEach { segment ->
            current = current.optJSONObject(segment) ?: JSONObject().also { child ->
                current.put(segment, child)
            }
        }
        current.put(segments.last(), value)
    }

    /**
     * Unknown or missing types pass the value through unchanged. For int, a Number is truncated
     * (5.9 becomes 5), then the value's text is parsed, then the original is kept. For boolean, a
     * non-zero number is true, and any other text is true only if it equals "true", so "yes"
     * becomes false.
     */
    private fun coerceCapabilityValue(value: Any?, rawType: String?): Any? =
        when (rawType?.lowercase()) {
            "int", "integer" -> (value as? Number)?.toInt()
                ?: value.toString().toIntOrNull()
                ?: value
            "double", "number" -> (value as? Number)?.toDouble()
                ?: value.toString().toDoubleOrNull()
                ?: value
            "bool", "boolean" -> value as? Boolean
                ?: (value as? Number)?.let { it.toInt() != 0 }
                ?: value.toString().equals("true", true)
            "string" -> value.toString()
            else -> value
        }

    /**
     * Parameter lines in the visual prompt are stripped by StoryboardPromptComposer, so only the
     * descriptive text reaches the service. Every request body in this object uses this prompt.
     */
    fun buildGenerationPrompt(shot: StoryboardShot): String =
        StoryboardPromptComposer.stripVideoParameterLines(shot.visualPrompt)

    /**
     * The first item stands for the first-frame reference and the last item for the last-frame
     * one. Both are kept only when the shot's frame IDs appear in referenceAssetIds.
     */
    private fun <T> selectFrameAware(items: List<T>, limit: Int, shot: StoryboardShot): List<T> {
        // A limit of zero or less returns an empty list, not the input.
        if (items.isEmpty() || limit <= 0) return emptyList()
        if (items.size <= limit) return items
        val hasFirst = shot.firstFrameReferenceAssetId.isNotBlank() &&
            shot.referenceAssetIds.contains(shot.firstFrameReferenceAssetId)
        val hasLast = shot.lastFrameReferenceAssetId.isNotBlank() &&
            shot.referenceAssetIds.contains(shot.lastFrameReferenceAssetId) &&
            (!hasFirst || items.size > 1)
        // With room for one item, the first-frame image wins, then the last-frame image, else the
        // first item.
        if (limit == 1) return listOf(
            when {
                hasFirst -> items.first()
                hasLast -> items.last()
                else -> items.first()
            },
        )
        // For example, items A–E, limit 3 and both frames set: the result starts as [A], then the
        // middle B–D is cut to 3-1-1 = 1 item, giving [A, B], and E is appended, giving [A, B, E].
        val result = mutableListOf<T>()
        if (hasFirst) {
            result += items.first()
        }
        // The last item is kept out of the middle slice when it will be appended as the last
        // frame, so it is never added twice.
        val bodyEnd = if (hasLast) items.lastIndex else items.size
        result += items.subList(if (hasFirst) 1 else 0, bodyEnd)
            .take(limit - result.size - if (hasLast) 1 else 0)
        if (hasLast && result.size < limit) {
            result += items.last()
        }
        return result.take(limit)
    }

    private fun isAutomaticVideoParameter(value: String) =
        value.isBlank() || value.equals("auto", true) || value == ""

    /**
     * All request paths in this object send through here. The result is either a ready video URL,
     * or a task ID with a poll URL, or a failure with a category.
     */
    private fun postSubmission(
        config: MotionApiConfig,
        endpoint: String,
        body: JSONObject,
        onLog: (String) -> Unit,
        capability: ModelCapability? = null,
    ): VideoSubmitResult {
        onLog("" + endpoint.substringAfter("://"))
        Log.d(TAG, "submit request: ${requestDiagnosticSummary(body)}")
        onLog("" + requestDiagnosticSummary(body))
        // Network exceptions from the call are not caught here or in
        // executeAuthenticatedSubmission, so they reach the caller of the submit builder.
        val http = executeAuthenticatedSubmission(config, endpoint, body, onLog)
        val text = http.body
        Log.d(TAG, "submit ${http.code}, bytes=${text.length}, auth=${http.mode.label}")
        // A non-2xx reply is classified from the HTTP code and the extracted error detail. The
        // full message goes into the result and the log.
        if (!http.successful) {
            val detail = errorMessage(text)
            val message =
                "" + "${http.code}: $detail"
            onLog(message)
            Log.w(TAG, "submit rejected: code=${http.code}, detail=${detail.take(300)}")
            // 404 and 405 get a marker that submitGeneric and actionableSubmitError later remove.
            val retryTag = if (http.code == 404 || http.code == 405) "RETRY_ENDPOINT:" else ""
            return VideoSubmitResult(
                false,
                error = "$retryTag$message",
                endpoint = endpoint,
                responseShape = text.takeIf(String::isNotBlank)?.let { responseShape(it) }.orEmpty(),
                httpCode = http.code,
                failureCategory = classifyFailure(http.code, detail),
            )
        }
        // A 2xx reply that is not a JSON object is a "response" failure. submitGeneric does not
        // retry it on another endpoint, so a task that may have been created is not submitted a
        // second time.
        val json = parseObject(text)
            ?: return VideoSubmitResult(false, error = "提交成功但响应不是有效 JSON", endpoint = endpoint, responseShape = "", httpCode = http.code, failureCategory = "response")
        val shape = responseShape(json)
        Log.d(TAG, "submit response: $shape; ${responseDiagnosticSummary(json)}")
        // Some services answer 2xx with a failure code in the body, for example
        // {"code":1001,"msg":"…"}. These are classified with the 2xx code plus the message text.
        businessError(json)?.let { message ->
            onLog(message)
            return VideoSubmitResult(
                success = false,
                error = message,
                endpoint = endpoint,
                responseShape = shape,
                httpCode = http.code,
                failureCategory = classifyFailure(http.code, message),
            )
        }
        if (capability == null) onLog("已收到云端响应，结构：$shape")
        // The capability's declared result paths are tried first. If they find nothing, the
        // generic recursive search for a video location is used.
        val resultPathValue = if (capability != null) {
            capabilityResultPaths(capability).firstNotNullOfOrNull { path ->
                jsonPathString(json, path).takeIf { it.isNotBlank() }
            }
        } else null
        val videoUrl = resolveReturnedVideoUrl(
            resultPathValue.orEmpty()
                .ifBlank { findVideoUrl(json) },
            responseUrl = endpoint,
            baseUrl = config.baseUrl,
        )
        // A URL in the submit reply means the result is ready, so success carries no task ID and
        // no polling is needed.
        if (videoUrl.isNotBlank()) return VideoSubmitResult(true, videoUrl = videoUrl, endpoint = endpoint, responseShape = shape)

        val taskIdPathValue = if (capability != null) {
            capabilityTaskIdPaths(capability).firstNotNullOfOrNull { path ->
                jsonPathString(json, path).takeIf { it.isNotBlank() }
            }
        } else null
        // Declared task-ID paths come before the generic key search, so one fixed path is not
        // mixed up with a nested ID.
        val taskId = taskIdPathValue.orEmpty()
            .ifBlank { findString(json, TASK_ID_KEYS) }
        if (taskId.isBlank()) {
            return VideoSubmitResult(
                success = false,
                error = "提交成功但未返回任务 ID 或视频地址",
                endpoint = endpoint,
                responseShape = shape,
                httpCode = http.code,
                failureCategory = "response",
            )
        }
        // Order: a poll URL in the reply, then the capability template with the task ID filled in,
        // then a URL derived from the endpoint. For task t1, ".../media/generate" gives
        // ".../media/status?task_id=t1", ".../media/v1/videos/generations" gives
        // ".../media/v1/jobs/t1", and anything else gives "<endpoint>/t1".
        val pollUrl = findString(json, POLL_URL_KEYS)
            .ifBlank {
                // Only the first non-blank template is used.
                val template = if (capability != null) {
                    capabilityPollPaths(capability)
                        .firstOrNull(String::isNotBlank)
                } else null
                template?.let { resolveCapabilityEndpoint(config.baseUrl, resolveTaskTemplate(it, taskId)) }
                    ?: if (endpoint.contains("/media/v1/videos/generations", true)) {
                        endpoint.replace(Regex("/videos/generations/?$"), "/jobs/$taskId")
                    } else if (endpoint.contains("/media/generate", true)) {
                        "${endpoint.substringBefore('?').replace(Regex("/generate/?$"), "/status")}?task_id=$taskId"
                    } else {
                        "$endpoint/$taskId"
                    }
            }
        return VideoSubmitResult(true, taskId = taskId, pollUrl = pollUrl, endpoint = endpoint, responseShape = shape)
    }

    private fun capabilitySubmitPath(capability: ModelCapability): String? =
        capability.request.path.ifBlank { capability.endpoint.submitPath }

    /**
     * The single response path and the response path list are combined. The endpoint-level paths
     * are used only when both are blank.
     */
    internal fun capabilityPollPaths(capability: ModelCapability): List<String> =
        (listOf(capability.response.pollPath) + capability.response.pollPaths)
            .filter(String::isNotBlank)
            .ifEmpty {
                (listOf(capability.endpoint.pollPath) + capability.endpoint.pollPaths)
                    .filter(String::isNotBlank)
            }

    /**
     * This accessor and the ones below prefer response-level lists and fall back to endpoint-level
     * lists only when the response list is empty.
     */
    internal fun capabilityResultPaths(capability: ModelCapability): List<String> =
        capability.response.resultPaths.ifEmpty { capability.endpoint.resultPaths }

    private fun capabilityTaskIdPaths(capability: ModelCapability): List<String> =
        capability.response.taskIdPaths.ifEmpty { capability.endpoint.taskIdPaths }

    internal fun capabilityStatusPaths(capability: ModelCapability): List<String> =
        capability.response.statusPaths.ifEmpty { capability.endpoint.statusPaths }

    internal fun capabilitySuccessStatuses(capability: ModelCapability): List<String> =
        capability.response.successStatuses.ifEmpty { capability.endpoint.successStatuses }

    internal fun capabilityFailureStatuses(capability: ModelCapability): List<String> =
        capability.response.failureStatuses.ifEmpty { capability.endpoint.failureStatuses }

    /**
     * A zero or missing attachment count falls back to maxReferenceImages. Callers treat a result
     * of zero or less as no limit.
     */
    private fun capabilityImageLimit(capability: ModelCapability): Int =
        capability.attachments.maxCount?.takeIf { it > 0 } ?: capability.maxReferenceImages

    /**
     * The body is read inside the response's use block, so the connection is closed before this
     * object is passed on.
     */
    private data class AuthTextResponse(
        val code: Int,
        val successful: Boolean,
        val body: String,
        val mode: AuthMode,
    )

    /**
     * 依次尝试各鉴权方式；只有鉴权失败时才换下一种重试，成功后记住该方式。
     */
    private fun executeAuthenticatedSubmission(
        config: MotionApiConfig,
        endpoint: String,
        body: JSONObject,
        onLog: (String) -> Unit,
    ): AuthTextResponse {
        /**
         * authModes puts the remembered mode first, then every other mode once.
         */
        val modes = authModes(config)
        var last: AuthTextResponse? = null
        /**
         * The JSON body is serialized again for each attempt, so every auth mode sends identical
         * content.
         */
        modes.forEachIndexed { index, mode ->
            if (index > 0) onLog("鉴权未通过，自动尝试 ${mode.label}")
            client.newCall(
                authenticatedRequestBuilder(config, endpoint, mode)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .header("Content-Type", "application/json")
                    .build(),
            ).execute().use { response ->
                val current = AuthTextResponse(
                    response.code,
                    response.isSuccessful,
                    response.body?.string().orEmpty(),
                    mode,
                )
                last = current
                // Only a 2xx reply updates the remembered mode. Failures never remove an entry.
                if (response.isSuccessful) {
                    learnedAuthModes[authPreferenceKey(config)] = mode
                    return current
                }
                // Only an auth failure moves to the next mode. Any other failure, or a failure on
                // the final mode, is returned as is.
                val category = classifyFailure(response.code, errorMessage(current.body))
                if (category != "auth" || index == modes.lastIndex) return current
            }
        }
        return last ?: AuthTextResponse(0, false, "", modes.first())
    }

    /**
     * A GET with the default auth mode: the remembered mode, else Bearer. Blank endpoints return
     * null at once.
     */
    internal fun fetchResultEndpoint(
        config: MotionApiConfig,
        endpoint: String,
    ): VideoPollResult? {
        if (endpoint.isBlank()) return null
        // runCatching turns network errors into null, as it does non-2xx replies, non-JSON bodies
        // and bodies without a video location.
        return runCatching {
            client.newCall(
                authenticatedRequestBuilder(config, endpoint).get().build(),
            ).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) return@runCatching null
                val json = parseObject(text) ?: return@runCatching null
                val shape = responseShape(json)
                // A relative result is resolved against this result endpoint before the base URL.
                val url = resolveReturnedVideoUrl(findVideoUrl(json), endpoint, config.baseUrl)
                if (url.isBlank()) null else VideoPollResult(
                    "completed",
                    url,
                    "结果地址读取成功",
                    pollUrl = endpoint,
                    responseShape = shape,
                    httpCode = response.code,
                )
            }
        }.getOrNull()
    }

    /**
     * There is one upload path and no retry. Network exceptions propagate to submitToApis and on
     * to its caller.
     */
    private fun uploadToApis(config: MotionApiConfig, file: File, mimeType: String): Pair<Boolean, String> {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mimeType.toMediaType()))
            .build()
        val request = authenticatedRequestBuilder(
            config,
            toApisUrl(config.baseUrl, "uploads/images"),
        ).post(body).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A non-2xx upload returns false with the HTTP code and error detail, and submitToApis
            // aborts on it.
            if (!response.isSuccessful) return false to "参考图上传失败 HTTP ${response.code}: ${errorMessage(text)}"
            // Only the first of these keys found by findString is taken. A body without one counts
            // as failed even after a 2xx.
            val url = parseObject(text)?.let { findString(it, setOf("url", "file_url", "download_url")) }.orEmpty()
            return if (url.isBlank()) false to "参考图上传成功但未返回地址" else true to url
        }
    }

    /** 把参考素材上传到服务商，成功时返回可公开访问的地址。 */
    private fun uploadReferenceMedia(
        config: MotionApiConfig,
        file: File,
        mimeType: String,
        onLog: (String) -> Unit,
    ): Result<String> {
        // Missing or zero-length files fail before any request is built.
        if (!file.isFile || file.length() <= 0L) {
            return Result.failure(
                IllegalArgumentException("参考素材文件不存在或为空"),
            )
        }
        var lastError = "参考素材上传未返回地址"
        // 依次尝试上传接口，404/405 或未返回地址时换下一个。
        val paths = if (mimeType.startsWith("video/", true)) {
            listOf("uploads/videos", "uploads/images")
        } else {
            listOf("uploads/images")
        } + "uploads"
        // A fresh multipart body is built for each path.
        for (path in paths) {
            val endpoint = toApisUrl(config.baseUrl, path)
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody(mimeType.toMediaType()))
                .build()
            val request = authenticatedRequestBuilder(config, endpoint).post(body).build()
            try {
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    Log.d(TAG, "reference upload ${response.code}, type=$mimeType, bytes=${file.length()}")
                    // 404 and 405 mean this path does not exist, so the loop records the error and
                    // tries the next path.
                    if (response.code == 404 || response.code == 405) {
                        lastError = "参考素材上传接口不可用 HTTP ${response.code}"
                    } else if (!response.isSuccessful) {
                        return Result.failure(
                            IllegalStateException(
                                "参考素材上传失败 HTTP ${response.code}: ${errorMessage(text)}",
                            ),
                        )
                    } else {
                        val url = parseObject(text)?.let {
                            findString(it, setOf("url", "file_url", "download_url", "public_url", "data_url"))
                        }.orEmpty()
                        // A 2xx with no recognised URL key still moves on to the next path.
                        if (url.isBlank()) {
                            lastError = "参考素材上传成功但未返回公网地址"
                        } else {
                            onLog("" +
                                (if (mimeType.startsWith("video/", true)) "" else "") +
                                "已上传为公网地址"
                            )
                            // A relative URL from the upload reply is resolved against the upload
                            // endpoint, then the base URL.
                            return Result.success(resolveReturnedVideoUrl(url, endpoint, config.baseUrl))
                        }
                    }
                }
            } catch (error: Exception) {
                // Any exception, including a timeout, ends the loop without trying further paths.
                return Result.failure(IllegalStateException("" + (error.message ?: "")))
            }
        }
        // Reached only when every path failed softly (404, 405 or no URL). The error from the last
        // path is reported.
        return Result.failure(IllegalStateException(lastError))
    }

    /**
     * Base64 grows the data by about a third, so a 3 MB clip becomes roughly a 4 MB string inside
     * the JSON body. NO_WRAP keeps it on one line, as data URIs need.
     */
    private fun fileData(asset: VideoReferenceAsset): String {
        val data = Base64.encodeToString(File(asset.localPath).readBytes(), Base64.NO_WRAP)
        return "data:${asset.mimeType};base64,$data"
    }

    internal fun normalizeBase(raw: String): String = raw.trim().trimEnd() + "/"

    internal fun toApisUrl(raw: String, path: String): String {
        val root = raw.trim().trimEnd()
        val api = root.removeSuffix("") + ""
        return api + path.trimStart()
    }

    /** 保持模型能力声明中的服务商路径，仅补齐用户配置的服务商域名。 */
    internal fun resolveCapabilityEndpoint(baseUrl: String, endpoint: String): String {
        val raw = endpoint.trim()
        raw.toHttpUrlOrNull()?.let { return it.toString() }
        val base = baseUrl.trim().trimEnd().toHttpUrlOrNull()
            ?: return baseUrl.trim().trimEnd() + "/" + raw.trimStart()
        return if (raw.startsWith('/')) {
            base.resolve(raw)?.toString()
        } else {
            base.newBuilder().addPathSegments(raw).build().toString()
        } ?: (baseUrl.trim().trimEnd() + "/" + raw.trimStart())
    }

    /**
     * Every occurrence of each placeholder is replaced with the task ID. Templates without a
     * placeholder come back unchanged.
     */
    internal fun resolveTaskTemplate(template: String, taskId: String): String =
        template.replace("{task_id}", taskId)
            .replace("{taskId}", taskId)
            .replace("", taskId)

    /** 仅当协议、主机和端口都相同时视为同源。 */
    private fun sameOrigin(baseUrl: String, endpoint: String): Boolean {
        // Blank or unparsable values return false, which is how an empty preferredEndpoint is
        // ignored.
        val base = baseUrl.trim().toHttpUrlOrNull() ?: return false
        val target = endpoint.trim().toHttpUrlOrNull() ?: return false
        return base.scheme == target.scheme && base.host == target.host && base.port == target.port
    }

    /** 结果地址可能是绝对地址，也可能是仅适用于本站的相对路径。 */
    internal fun resolveReturnedVideoUrl(raw: String, responseUrl: String, baseUrl: String): String {
        // The literal text "null", in any case, is treated as no URL. Some services serialize a
        // missing value that way.
        val value = raw.trim()
        if (value.isBlank() || value.equals("null", true)) return ""
        if (value.startsWith("http://", true) || value.startsWith("https://", true) ||
            value.startsWith("content://", true) || value.startsWith("file://", true)
        ) return value

        val base = normalizeBase(baseUrl).toHttpUrlOrNull()
        val responseHttp = responseUrl.toHttpUrlOrNull()
        // A protocol-relative URL takes its scheme from the response URL, then the base URL, then
        // https.
        if (value.startsWith("//")) return "${responseHttp?.scheme ?: base?.scheme ?: "https"}:$value"
        // Root-relative paths resolve against the response URL's host first. Other relative paths
        // resolve against the base URL first. Anything that cannot be resolved gives an empty
        // string.
        val resolved = if (value.startsWith("/")) {
            responseHttp?.resolve(value) ?: base?.resolve(value)
        } else {
            base?.resolve(value) ?: responseHttp?.resolve(value)
        }
        return resolved?.toString().orEmpty()
    }

    internal fun isToApis(raw: String): Boolean =
        raw.contains("toapis.com", ignoreCase = true)

    internal fun authHeader(config: MotionApiConfig): String {
        // Only the "kling" provider with a key containing a colon gets a signed token. Every other
        // config uses a plain bearer key.
        if (config.provider.equals("kling", true) && config.apiKey.contains(':')) {
            // The split happens at the first colon only. The part before it goes into the payload,
            // and the rest, which may contain colons, is the HMAC key.
            val parts = config.apiKey.split(':', limit = 2)
            val header = base64Url("".toByteArray())
            // Times are in epoch seconds. The payload carries an expiry 1800 seconds (30 minutes)
            // ahead and a second timestamp 5 seconds in the past.
            val now = System.currentTimeMillis() / 1000
            val payload = base64Url(
                ("" + parts[0] + "\",\"exp\":" + (now + 1800) + "" + (now - 5) + "}").toByteArray(),
            )
            val signingInput = "$header.$payload"
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(parts[1].toByteArray(), "HmacSHA256"))
            // The token is header.payload.signature, where the signature is HMAC-SHA256 over the
            // first two parts, base64url-encoded without padding. A new token is signed on every
            // call.
            return "Bearer $signingInput.${base64Url(mac.doFinal(signingInput.toByteArray()))}"
        }
        // Keys that already start with "Bearer " (any case) are sent as is, so the prefix is not
        // doubled.
        return if (config.apiKey.startsWith("Bearer ", true)) {
            config.apiKey
        } else {
            "Bearer ${config.apiKey}"
        }
    }

    /**
     * Signed-token configs allow only Bearer, so a failed signed request is never resent with the
     * raw key in another form.
     */
    private fun authModes(config: MotionApiConfig): List<AuthMode> {
        if (config.provider.equals("kling", true) && config.apiKey.contains(':')) {
            return listOf(AuthMode.BEARER)
        }
        // With a remembered X_API_KEY the order becomes X_API_KEY, BEARER, X_GOOG_API_KEY,
        // QUERY_KEY. distinct removes the repeated first entry.
        val learned = learnedAuthModes[authPreferenceKey(config)] ?: AuthMode.BEARER
        return listOf(learned, *AuthMode.entries.toTypedArray()).distinct()
    }

    /**
     * The key uses the API key's hashCode rather than the key text, and a lowercased base URL with
     * a trailing slash.
     */
    private fun authPreferenceKey(config: MotionApiConfig): String =
        "${normalizeBase(config.baseUrl).lowercase()}#${config.apiKey.hashCode()}"

    internal fun authenticatedRequestBuilder(
        config: MotionApiConfig,
        endpoint: String,
        mode: AuthMode = authModes(config).first(),
    ): Request.Builder {
        var target = endpoint
        // Header and query modes need the bare key, so a "Bearer " or "bearer " prefix is removed
        // first.
        val normalizedKey = config.apiKey.removePrefix("Bearer ").removePrefix("bearer ").trim()
        // An unparsable endpoint keeps its original string, without the key parameter.
        if (mode == AuthMode.QUERY_KEY) {
            target = target.toHttpUrlOrNull()?.newBuilder()?.setQueryParameter("key", normalizedKey)?.build()
                ?.toString() ?: target
        }
        return Request.Builder().url(target).apply {
            when (mode) {
                // Bearer mode goes through authHeader, so signed-token configs are signed here
                // too.
                AuthMode.BEARER -> header("Authorization", authHeader(config))
                AuthMode.X_API_KEY -> header("x-api-key", normalizedKey)
                AuthMode.X_GOOG_API_KEY -> header("x-goog-api-key", normalizedKey)
                AuthMode.QUERY_KEY -> Unit
            }
        }
    }

    /**
     * The label appears only in log lines that say which mode is being tried or was used.
     */
    enum class AuthMode(val label: String) {
        BEARER("Authorization: Bearer"),
        X_API_KEY("x-api-key"),
        X_GOOG_API_KEY("x-goog-api-key"),
        QUERY_KEY("URL ?key="),
    }

    private fun base64Url(value: ByteArray): String =
        Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Any parse error gives null, including a body whose top level is a JSON array.
     */
    internal fun parseObject(body: String): JSONObject? = try {
        JSONObject(body)
    } catch (_: Exception) {
        null
    }

    private fun responseShape(body: String): String = parseObject(body)?.let { responseShape(it) }.orEmpty()

    /**
     * This lists dotted key paths for logging without any values, so URLs and IDs stay out of the
     * shape. For example, {"data":{"task_id":"x"}} gives "data,data.task_id".
     */
    internal fun responseShape(root: JSONObject): String {
        val entries = linkedSetOf<String>()
        fun visit(value: Any?, path: String, depth: Int) {
            // The walk stops below depth 4 and after 40 entries. For arrays only the first element
            // is visited, marked with "[]".
            if (depth > 4 || entries.size >= 40) return
            when (value) {
                is JSONObject -> value.keys().forEach { key ->
                    if (entries.size >= 40) return
                    // Key order follows JSONObject.keys(), so the shape text can differ in order
                    // between replies with the same fields.
                    val next = if (path.isBlank()) key else "$path.$key"
                    entries += next
                    visit(value.opt(key), next, depth + 1)
                }
                is JSONArray -> if (value.length() > 0) visit(value.opt(0), "$path[]", depth + 1)
            }
        }
        visit(root, "", 0)
        return entries.joinToString(",").ifBlank { "empty_object" }
    }

    /**
     * Missing segments and JSON null give an empty string. Only strings and numbers are returned,
     * so an object or a boolean at the path also gives "".
     */
    internal fun jsonPathString(root: JSONObject, rawPath: String): String {
        val segments = rawPath.trim().removePrefix("$").trimStart().replace(
            Regex(""),
            ".\$1",
        ).split('.').filter(String::isNotBlank)
        // Numeric segments index arrays, and all other segments are object keys.
        var current: Any? = root
        segments.forEach { segment ->
            current = when (val value = current) {
                is JSONObject -> value.opt(segment)
                is JSONArray -> segment.toIntOrNull()?.let(value::opt)
                else -> null
            }
            if (current == null || current == JSONObject.NULL) return ""
        }
        return when (val value = current) {
            is String -> value
            is Number -> value.toString()
            else -> ""
        }
    }

    /**
     * All keys are checked at the current level before any child is visited, and children are then
     * visited depth-first in key order. For {"data":{"task_id":7}} and TASK_ID_KEYS, the top level
     * has no match, so the search goes into data and returns "7".
     */
    internal fun findString(value: Any?, keys: Set<String>): String = when (value) {
        is JSONObject -> {
            // Numbers become strings. For an array under a matching key only the first element is
            // taken, and a blank string counts as no match.
            keys.firstNotNullOfOrNull { key ->
                when (val child = value.opt(key)) {
                    is String -> child.takeIf(String::isNotBlank)
                    is Number -> child.toString()
                    is JSONArray -> when (val first = child.opt(0)) {
                        is String -> first.takeIf(String::isNotBlank)
                        is Number -> first.toString()
                        else -> null
                    }
                    else -> null
                }
            }.orEmpty().ifBlank {
                // The first non-blank match in any child wins, so sibling subtrees later in key
                // order are never searched.
                value.keys().asSequence().firstNotNullOfOrNull { key ->
                    findString(value.opt(key), keys).takeIf(String::isNotBlank)
                }.orEmpty()
            }
        }
        is JSONArray -> (0 until value.length()).asSequence().firstNotNullOfOrNull { index ->
            findString(value.opt(index), keys).takeIf(String::isNotBlank)
        }.orEmpty()
        else -> ""
    }

    /**
     * Works like findString, but accepts only strings that pass isPotentialVideoLocation, so a
     * status word stored under "video" is skipped.
     */
    internal fun findVideoUrl(value: Any?): String = when (value) {
        is JSONObject -> VIDEO_URL_KEYS.firstNotNullOfOrNull { key ->
            value.optString(key).takeIf(::isPotentialVideoLocation)
        }.orEmpty().ifBlank {
            // Recursion covers nested objects and every array element, so a URL list under
            // "videos" is found through its first valid item.
            value.keys().asSequence().firstNotNullOfOrNull { key ->
                findVideoUrl(value.opt(key)).takeIf(String::isNotBlank)
            }.orEmpty()
        }
        is JSONArray -> (0 until value.length()).asSequence().firstNotNullOfOrNull { index ->
            findVideoUrl(value.opt(index)).takeIf(String::isNotBlank)
        }.orEmpty()
        is String -> value.takeIf(::isPotentialVideoLocation).orEmpty()
        else -> ""
    }

    /** 仅接受视频生成服务常见的资源地址，避免把任意控制字符串误交给播放器或下载器。 */
    private fun isPotentialVideoLocation(value: String): Boolean {
        // Absolute and protocol-relative URLs always pass. A relative path passes only if it
        // contains one of the listed words: "/v1/download/abc" passes, while "queued" and
        // "/status/1" do not.
        val raw = value.trim()
        if (raw.isBlank() || raw.equals("null", true)) return false
        val lower = raw.lowercase()
        return lower.startsWith("http://") || lower.startsWith("https://") ||
            lower.startsWith("content://") || lower.startsWith("file://") ||
            lower.startsWith("//") ||
            (raw.startsWith("/") || raw.startsWith("./") || raw.startsWith("../")) &&
            (lower.contains("") || lower.contains("") || lower.contains("") || lower.contains("") ||
                lower.contains("video") || lower.contains("download") || lower.contains("media") ||
                lower.contains("file") || lower.contains("play"))
    }

    /** 从响应体提取错误信息；无法识别时截取原文。 */
    internal fun errorMessage(body: String): String = parseObject(body)
        ?.let { findString(it, ERROR_KEYS + MESSAGE_KEYS).ifBlank { body.take(400) } }
        ?: body.take(400).ifBlank { "" }

    /**
     * The branches are checked in order, so the first match wins. A 429 whose text says "quota" is
     * "quota", not "rate_limit". A 404 saying "model not found" is "model", not "endpoint", so
     * submitGeneric stops instead of trying the next endpoint.
     */
    internal fun classifyFailure(httpCode: Int, message: String): String {
        val lower = message.lowercase()
        return when {
            // 402, or any wording about balance or quota, comes first, ahead of every other check.
            httpCode == 402 || lower.containsAny("insufficient", "balance", "quota", "credit", "", "", "") -> "quota"
            lower.containsAny("content policy", "content_policy", "policy violation", "moderation",
            "safety policy", "unsafe content", "content violation", "", "", "", "", "") -> "content_policy"
            httpCode == 401 || lower.containsAny("unauthorized", "invalid api key", "invalid key", "authentication failed", "missing api key", "", "", "") -> "auth"
            httpCode == 403 || lower.containsAny("forbidden", "permission denied", "", "") -> "auth"
            lower.containsAny("at capacity", "overloaded", "model busy", "server busy", "", "") -> "capacity"
            // Model-availability wording is checked before the 404/405 rule, so the message text
            // outranks those status codes.
            lower.containsAny("model not found", "invalid model", "unknown model", "model does not exist",
            "unsupported model", "", "", "无权使用该模型", "") -> "model"
            httpCode == 429 || lower.containsAny("rate limit", "too many requests", "", "") -> "rate_limit"
            // A 404 or 405 counts as "endpoint" only when no earlier text rule matched.
            httpCode == 404 || httpCode == 405 -> "endpoint"
            // Pricing-rule wording, parameter wording, or the status codes 400, 409, 415 and 422
            // make a failure "validation". Unmatched failures, such as a bare 500, become
            // "upstream".
            lower.containsAny("", "", "", "pricing calculation", "price calculation", "unable to price",
            "billing calculation", "pricing rule", "pricing rule not matched",
            "no matching pricing rule") ||
                httpCode in setOf(400, 409, 415, 422) || lower.containsAny("invalid parameter",
            "unsupported parameter", "unknown field", "validation", "must be", "expected",
            "", "", "", "") -> "validation"
            else -> "upstream"
        }
    }

    /** 响应体声明业务失败时返回错误信息，否则返回 null。 */
    internal fun businessError(json: JSONObject): String? {
        // A JSON null code reads as "null" through toString, which the check below treats as
        // success.
        val code = json.opt("code")?.toString().orEmpty()
        // Codes "0", "200" and "null" count as success. For example, {"code":0,"data":{}} returns
        // null.
        val codeFailed = code.isNotBlank() && code !in setOf("0", "200", "null")
        // A missing "success" field is not a failure. Only an explicit false counts.
        val explicitFailure = json.has("success") && !json.optBoolean("success", true)
        if (!codeFailed && !explicitFailure) return null
        val message = findString(json, ERROR_KEYS + MESSAGE_KEYS).ifBlank { "" }
        return buildString {
            if (code.isNotBlank()) {
                append("" + code + "")
            }
            append(message)
        }
    }

    /**
     * Fields are truncated (code 40, status 80, message 240 characters) and newlines are
     * flattened, so the log line stays short.
     */
    private fun responseDiagnosticSummary(json: JSONObject): String {
        val code = json.opt("code")?.toString().orEmpty()
        val status = findString(json, STATUS_KEYS)
        val message = findString(json, ERROR_KEYS + MESSAGE_KEYS)
        return listOfNotNull(
            code.takeIf { it.isNotBlank() && it != "null" }?.let { "code=${it.take(40)}" },
            status.takeIf(String::isNotBlank)?.let { "status=${it.take(80)}" },
            message.takeIf(String::isNotBlank)?.let {
                "message=${it.replace('\n', ' ').take(240)}"
            },
        ).joinToString(", ").ifBlank { "no public diagnostic fields" }
    }

    /**
     * Logs field names and reference counts, never the media content, so data URIs are not written
     * to the log.
     */
    private fun requestDiagnosticSummary(body: JSONObject): String {
        val params = body.optJSONObject("params")
        val referenceInputs = body.optJSONArray("reference_inputs")
        val images = body.opt("images") ?: body.opt("image")
            ?: params?.opt("images") ?: params?.opt("image")
        val videos = body.opt("videos") ?: body.opt("video")
            ?: params?.opt("videos") ?: params?.opt("video")
        // Arrays count by length and objects as one. A string counts only if it is a data URI, so
        // a single hosted URL string counts as zero.
        fun mediaCount(value: Any?) = when (value) {
            is JSONArray -> value.length()
            is JSONObject -> 1
            is String -> value.takeIf { it.startsWith("data:", true) }?.let { 1 } ?: 0
            else -> 0
        }
        val model = body.optString("model").ifBlank { body.optString("model_name") }
        val topLevelFields = body.keys().asSequence().toList().sorted().joinToString(",")
        val paramFields = params?.keys()?.asSequence()?.toList()?.sorted()?.joinToString(",").orEmpty()
        return buildList {
            if (model.isNotBlank()) add("model=$model")
            add("fields=$topLevelFields")
            if (paramFields.isNotBlank()) add("params=$paramFields")
            images?.let { add("images=${mediaCount(it)}") }
            videos?.let { add("videos=${mediaCount(it)}") }
            referenceInputs?.let { add("reference_groups=${it.length()}") }
            body.optString("duration").takeIf(String::isNotBlank)?.let { add("duration=$it") }
            params?.optString("duration")?.takeIf(String::isNotBlank)?.let { add("params.duration=$it") }
            body.optString("aspect_ratio").takeIf(String::isNotBlank)?.let { add("ratio=$it") }
            params?.optString("aspect_ratio")?.takeIf(String::isNotBlank)?.let { add("params.ratio=$it") }
            body.optString("resolution").takeIf(String::isNotBlank)?.let { add("resolution=$it") }
            params?.optString("resolution")?.takeIf(String::isNotBlank)?.let { add("params.resolution=$it") }
            body.optString("mode").takeIf(String::isNotBlank)?.let { add("mode=$it") }
            params?.optString("mode")?.takeIf(String::isNotBlank)?.let { add("params.mode=$it") }
            body.optString("quality").takeIf(String::isNotBlank)?.let { add("quality=$it") }
            params?.optString("quality")?.takeIf(String::isNotBlank)?.let { add("params.quality=$it") }
            if (body.has("generate_audio")) add("generate_audio=${body.optBoolean("generate_audio")}")
            if (params?.has("generate_audio") == true) add("params.generate_audio=${params.optBoolean("generate_audio")}")
        }.joinToString("; ")
    }

    /**
     * The is_final and isFinal flags count at the top level or anywhere along a chain of data,
     * result or task objects.
     */
    internal fun findIsFinal(json: JSONObject): Boolean {
        if (json.optBoolean("is_final", false) || json.optBoolean("isFinal", false)) return true
        return listOf("data", "result", "task").any { key ->
            json.optJSONObject(key)?.let(::findIsFinal) == true
        }
    }

    /**
     * Matching ignores case, so callers can pass mixed-case phrases against any message.
     */
    internal fun String.containsAny(vararg values: String): Boolean =
        values.any { contains(it, ignoreCase = true) }

    /** 状态值等于或包含声明的状态时视为匹配；声明为空时不匹配。 */
    internal fun String.matchesDeclaredStatus(candidate: String): Boolean {
        // Only the candidate is lowercased. The receiver is compared as given, so callers must
        // pass it in lowercase for mixed-case statuses to match.
        val declared = candidate.trim().lowercase()
        if (declared.isBlank()) return false
        // A substring counts as a match, so "task_succeeded" matches a declared "succeeded".
        return this == declared || contains(declared)
    }
}
