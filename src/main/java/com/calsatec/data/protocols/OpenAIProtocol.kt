/*
 * Sends image-generation requests to OpenAI-style HTTP services and reduces every outcome to a
 * Pair: the first value is success, and the second is an image URL or base64 text, a
 * TASK:-prefixed task id, or an error message. generateImage reads the endpoint and model rules
 * from the ApiConfig, then takes one route: a chat-completion relay, a profile-driven JSON
 * request, a text-only request, reference images uploaded and sent by URL, or a multipart
 * images/edits fallback. The generic routes parse replies through parseResponse, and any TASK:
 * result goes to pollTask, which queries the task until it ends or the attempts run out. Nothing
 * mutable is kept between calls, and onLog receives timestamped progress lines alongside logcat.
 */
package com.calsatec.data.protocols

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.calsatec.data.ImageEndpointAdaptation
import com.calsatec.data.ImageGenProtocol
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.ImageModelParameterProfile
import com.calsatec.model.ModelCapabilityRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class OpenAIProtocol(
    internal val preferencesManager: PreferencesManager? = null
) : ImageGenProtocol {

    /**
     * Builds a new formatter on every call, so it can be used from any thread, and gives
     * wall-clock time to the millisecond for log prefixes.
     */
    internal fun ts(): String = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
    /**
     * Every progress line goes to logcat under the given tag. When a callback is present it also
     * gets the same text with a timestamp prefix, so the caller's log matches logcat.
     */
    internal fun log(onLog: ((String) -> Unit)?, tag: String, msg: String) {
        Log.d(tag, msg)
        onLog?.invoke("[${ts()}] $msg")
    }

    /**
     * Runs on the IO dispatcher because every route makes blocking OkHttp calls. The first route
     * that applies returns: the chat relay, the profiled JSON request, text-only generation,
     * upload then URL reference, and finally multipart edits. A "TASK:" result on any generic
     * route is polled before returning.
     */
    override suspend fun generateImage(
        config: ApiConfig, prompt: String, quality: String, resolution: String,
        aspectRatio: String, negativePrompt: String, referenceImages: List<File>,
        referenceStrength: Float, onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Every exception thrown while this method runs, including JSON parse errors in the chat
        // relay's custom parameters, is caught below and turned into a failure Pair instead of
        // reaching the caller.
        try {
            // Every URL built later appends a relative path to this value, so it must end with a
            // slash and carry a scheme.
            val baseUrl = normalizeUrl(config.baseUrl)
            // A blank selected model falls back to "dall-e-3". That name is used both for the
            // capability lookup and in request bodies.
            val model = config.selectedModel.ifEmpty { "dall-e-3" }
            // Capabilities count only when they map ratios or qualities. Otherwise they are
            // treated as absent, and text-only generation uses the two-strategy fallback.
            val capabilities = ModelCapabilityRegistry.getCapabilities(model)?.takeIf {
                it.ratioValues.isNotEmpty() || it.qualityValues.isNotEmpty()
            }
            val modelDetail = config.modelDetails.find { it.name.equals(model, true) }
            val profile = config.runtimeImageProfile
            // Endpoint precedence is the runtime profile's endpoint, then the model detail's
            // apiEndpoint, then the first of its apiEndpoints. A blank result makes
            // resolveGenerationEndpoint fall back to images/generations.
            val configuredEndpoint = profile?.endpoint?.takeIf { it.isNotBlank() }
                ?: modelDetail?.apiEndpoint?.takeIf { it.isNotBlank() }
                ?: modelDetail?.apiEndpoints?.firstOrNull()?.endpoint.orEmpty()
            val url = resolveGenerationEndpoint(baseUrl, configuredEndpoint)
            // This client adds the Bearer key to every request it sends. It is shared by all the
            // generic routes below, but not by the chat relay or task polling.
            val client = buildOkHttpClient(config.apiKey)
            // A null profile gives a null apiFormat, and equals on that receiver returns false. So
            // only a profile that explicitly names the chat image format takes this route.
            if (profile?.apiFormat.equals("openai_chat_image", true)) {
                return@withContext generateChatImageRelayRequest(
                    url, config, prompt, quality, resolution, aspectRatio, referenceImages, onLog
                )
            }
            // Both conditions must hold: the profile format mentions openai_images_json, and the
            // configured endpoint targets /images/generations. A missing log callback is replaced
            // with an empty lambda for this call.
            if (profile != null && profile.apiFormat?.contains("openai_images_json", true) == true && configuredEndpoint.contains("/images/generations", true)) {
                return@withContext profiledJsonRequest(
                    referenceImages, profile, config, prompt, quality, resolution, aspectRatio, negativePrompt, this@OpenAIProtocol, onLog ?: {}, url, client
                )
            }
            log(onLog, "OpenAIProtocol", "=== 开始生图请求 ===")
            log(onLog, "OpenAIProtocol", "端点: $url")
            modelDetail?.let {
                log(onLog, "OpenAIProtocol", "模型协议: ${it.apiFormat.ifBlank { "云端默认" }}")
            }
            capabilities?.let {
                log(onLog, "OpenAIProtocol", "参数规则: 尺寸 ${it.ratioValues[aspectRatio] ?: aspectRatio}，清晰度 ${it.qualityValues[quality] ?: quality}")
            }
            log(onLog, "OpenAIProtocol", "模型: $model")
            log(onLog, "OpenAIProtocol", "比例: $aspectRatio  清晰度: $quality")
            log(onLog, "OpenAIProtocol", "提示词: ${prompt.take(80)}${if (prompt.length > 80) "..." else ""}")
            if (negativePrompt.isNotBlank()) log(onLog, "OpenAIProtocol", "负向: ${negativePrompt.take(60)}")

            // 1. 文生图（无参考图）
            if (referenceImages.isEmpty()) {
                // With capabilities only one request is sent, with no second strategy. Failures
                // are returned as they are, and only a TASK: result is polled.
                if (capabilities != null) {
                    // Size precedence is the profile's size for this ratio and resolution, then
                    // the capability's mapping for the ratio, then the raw ratio text.
                    val sizePixels = profile?.sizeFor(aspectRatio, resolution)?.takeIf { it.isNotBlank() }
                        ?: capabilities.ratioValues[aspectRatio] ?: aspectRatio
                    // Quality precedence is the profile value, then the capability mapping for
                    // this label, then the first capability quality value, then the label itself.
                    // The field name comes from the capability's qualityParameter, defaulting to
                    // "quality".
                    val qualityValue = profile?.qualityValue(quality)?.takeIf { it.isNotBlank() }
                        ?: capabilities.qualityValues[quality]
                        ?: capabilities.qualityValues.values.firstOrNull()
                        ?: quality
                    log(onLog, "OpenAIProtocol", "--- 使用模型专属参数规则 ---")
                    val singleResult = tryRequest(
                        client, url, model, prompt, quality, sizePixels, false,
                        qualityValueOverride = qualityValue,
                        qualityFieldOverride = capabilities.qualityParameter.ifBlank { "quality" },
                        onLog = onLog
                    )
                    if (singleResult.second.startsWith("TASK:")) return@withContext pollTask(baseUrl, config.apiKey, singleResult.second.removePrefix("TASK:"), onLog)
                    return@withContext singleResult
                }
                // 策略1: aspect_ratio
                log(onLog, "OpenAIProtocol", "--- 尝试策略1: 比例格式 ---")
                // Strategy 1 sends the ratio text, such as "16:9", in an aspect_ratio field
                // instead of size.
                val ratioResult = tryRequest(client, url, model, prompt, quality, aspectRatio, true, onLog = onLog)
                if (ratioResult.first) { log(onLog, "OpenAIProtocol", "策略1成功 -> ${ratioResult.second.take(80)}"); return@withContext ratioResult }
                if (ratioResult.second.startsWith("TASK:")) { val taskId = ratioResult.second.removePrefix("TASK:"); log(onLog, "OpenAIProtocol", "异步任务，开始轮询 taskId=$taskId"); return@withContext pollTask(baseUrl, config.apiKey, taskId, onLog) }
                // When the reply shows the service wants a different generation endpoint, the
                // pixel strategy is skipped. The result is returned untouched for the endpoint
                // adaptation to act on.
                if (ImageEndpointAdaptation.detect(ratioResult.second, url) != null) {
                    log(onLog, "OpenAIProtocol", "检测到云端要求切换生成端点，交由自动适配器处理")
                    return@withContext ratioResult
                }
                log(onLog, "OpenAIProtocol", "--- 策略1失败: ${ratioResult.second.take(80)} ---")

                // 策略2: size
                log(onLog, "OpenAIProtocol", "--- 尝试策略2: 像素格式 ---")
                // A blank resolution falls back to the quality label as the size hint. For
                // example, "16:9" with "2K" becomes "1792x960".
                val pixels = ratioToPixels(aspectRatio, resolution.ifBlank { quality })
                log(onLog, "OpenAIProtocol", "换算像素: $pixels")
                val pixelResult = tryRequest(client, url, model, prompt, quality, pixels, false, onLog = onLog)
                if (pixelResult.first) { log(onLog, "OpenAIProtocol", "策略2成功 -> ${pixelResult.second.take(80)}"); return@withContext pixelResult }
                if (pixelResult.second.startsWith("TASK:")) { val taskId = pixelResult.second.removePrefix("TASK:"); log(onLog, "OpenAIProtocol", "异步任务，开始轮询 taskId=$taskId"); return@withContext pollTask(baseUrl, config.apiKey, taskId, onLog) }
                // Both strategies failed, and the second strategy's result is what the caller
                // sees.
                log(onLog, "OpenAIProtocol", "=== 两种策略均失败: ${pixelResult.second.take(100)} ===")
                return@withContext pixelResult
            }

            // 有参考图：先上传获取 URL，再用 URL 字段请求
            log(onLog, "OpenAIProtocol", "引用图片: ${referenceImages.size} 张，开始检测参考图协议")
            // Uploaded URLs are collected in reference order. The URL request below runs only when
            // every image produced one.
            val uploadedUrls = mutableListOf<String>()
            var unsupportedUpload = false
            // Uploads run one at a time. An "unsupported" answer stops the loop and leads to the
            // edit fallback, while any other upload error ends the whole generation.
            for ((i, img) in referenceImages.withIndex()) {
                log(onLog, "OpenAIProtocol", "上传参考图 ${i + 1}/${referenceImages.size} ...")
                val uploadResult = uploadReferenceImage(client, baseUrl, img, onLog)
                val u = uploadResult.url
                if (u != null) {
                    uploadedUrls.add(u)
                } else if (uploadResult.unsupported) {
                    unsupportedUpload = true
                    break
                } else {
                    return@withContext Pair(false, uploadResult.error.ifBlank { "参考图上传失败" })
                }
            }
            // Both the break on unsupported and a partial upload list skip the URL route.
            if (!unsupportedUpload && uploadedUrls.size == referenceImages.size) {
                // 参考图 URL 请求
                val fs = if (model.contains("gpt-image", true)) "reference_images" else "image_urls"
                val ir = tryReferenceUrlRequest(client, url, model, prompt, quality, aspectRatio, fs, uploadedUrls, onLog)
                if (ir.first) return@withContext ir
                if (ir.second.startsWith("TASK:")) return@withContext pollTask(baseUrl, config.apiKey, ir.second.removePrefix("TASK:"), onLog)
                if (ImageEndpointAdaptation.detect(ir.second, url) != null) {
                    return@withContext ir
                }
                // Only 400 and 422 replies, which reject the request's shape, lead to a retry with
                // the other field name. Timeouts and server errors are returned so that no second
                // job is submitted.
                if (!(ir.second.startsWith("HTTP 400") || ir.second.startsWith("HTTP 422"))) return@withContext ir

                val fallbackFs = if (fs == "image_urls") "reference_images" else "image_urls"
                log(onLog, "OpenAIProtocol", "$fs 不兼容，尝试 $fallbackFs")
                val fallback = tryReferenceUrlRequest(client, url, model, prompt, quality, aspectRatio, fallbackFs, uploadedUrls, onLog)
                // The fallback result is returned whether or not it succeeded, after polling it if
                // it is a task.
                if (fallback.second.startsWith("TASK:")) return@withContext pollTask(baseUrl, config.apiKey, fallback.second.removePrefix("TASK:"), onLog)
                return@withContext fallback
            }

            // For a base URL containing this host, the upload path is the only reference route. A
            // failed upload ends here with a message instead of trying images/edits.
            if (baseUrl.contains("toapis.com", true)) {
                return@withContext Pair(false, "云端参考图上传服务不可用，请检查网络和服务地址")
            }

            log(onLog, "OpenAIProtocol", "服务商无图片上传接口，回退 OpenAI 图片编辑协议")
            // Reached when uploads reported unsupported. The images are sent as multipart files to
            // images/edits under the same base URL.
            val editUrl = baseUrl + "images/edits"
            // Edits use fixed sizes from ratioToEditPixels, not the generation size logic. For
            // example, "9:16" becomes "1024x1536".
            val editSize = ratioToEditPixels(aspectRatio)
            // The array-style field name "image[]" is tried first. The plain "image" field is used
            // only after a 400 or 422 rejection.
            val arrayEdit = tryImageEditRequest(client, editUrl, model, prompt, editSize, referenceImages, "image[]", onLog)
            if (arrayEdit.first) return@withContext arrayEdit
            if (arrayEdit.second.startsWith("TASK:")) return@withContext pollTask(baseUrl, config.apiKey, arrayEdit.second.removePrefix("TASK:"), onLog)
            if (ImageEndpointAdaptation.detect(arrayEdit.second, editUrl) != null) {
                return@withContext arrayEdit
            }
            // Any other failure, such as a timeout, is returned without a second submit. A
            // timed-out edit may still be running on the server, so a retry could create a
            // duplicate job.
            if (!(arrayEdit.second.startsWith("HTTP 400") || arrayEdit.second.startsWith("HTTP 422"))) {
                log(onLog, "OpenAIProtocol", "网络或服务超时，不自动重复提交，避免产生重复任务")
                return@withContext arrayEdit
            }

            log(onLog, "OpenAIProtocol", "image[] 字段未成功，改用 image 字段重试")
            val singleEdit = tryImageEditRequest(client, editUrl, model, prompt, editSize, referenceImages, "image", onLog)
            if (singleEdit.second.startsWith("TASK:")) return@withContext pollTask(baseUrl, config.apiKey, singleEdit.second.removePrefix("TASK:"), onLog)
            return@withContext singleEdit
        } catch (e: Exception) {
            Log.e("OpenAIProtocol", "生图异常", e)
            onLog?.invoke("[${ts()}] 异常: ${e.javaClass.simpleName}: ${e.message}")
            Pair(false, e.message ?: "网络异常")
        }
    }

    /**
     * Sends a single user message to a chat-completion style endpoint: a text part with the
     * prompt, followed by one image_url part per reference image. Size, quality and extra fields
     * are added from the runtime profile. The request goes through tryChatImageRequest, which uses
     * its own client.
     */
    private suspend fun generateChatImageRelayRequest(
        url: String,
        config: ApiConfig,
        prompt: String,
        quality: String,
        resolution: String,
        aspectRatio: String,
        referenceImages: List<File>,
        onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val content = JSONArray().put(
            JSONObject()
                .put("type", "text")
                .put("text", prompt)
        )
        // Each reference image is decoded, re-encoded as JPEG at quality 86, and embedded as a
        // base64 data URL. The first file that cannot be decoded ends the whole call with a
        // failure.
        referenceImages.forEachIndexed { index, file ->
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                ?: return@withContext Pair(false, "参考图读取失败")
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 86, output)
            // The bitmap is recycled as soon as its bytes are in the stream, so at most one
            // decoded reference image is held at a time.
            bitmap.recycle()
            val dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(
                output.toByteArray(),
                Base64.NO_WRAP
            )
            content.put(
                JSONObject()
                    .put("type", "image_url")
                    .put(
                        "image_url",
                        JSONObject()
                            .put("url", dataUrl)
                            .put("detail", "auto")
                    )
            )
            log(onLog, "OpenAIProtocol", "已编码参考图 ${index + 1}/${referenceImages.size}")
        }
        val body = JSONObject()
            .put("model", config.selectedModel)
            .put("stream", false)
            .put(
                "messages",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put("content", content)
                )
            )
        // Width and height are present only for a concrete ratio. For example, "3:4" with a blank
        // resolution gives 768 and 1024, while "auto" gives neither.
        val sizeParams = resolveOpenAiImageSize(aspectRatio, resolution)
        val relayConfig = config.runtimeImageProfile
        sizeParams.width?.let { body.put("width", it) }
        sizeParams.height?.let { body.put("height", it) }
        // The size string prefers "WIDTHxHEIGHT" from the resolved pair, then the profile's size,
        // then ratioToPixels. In practice the last two apply only when the ratio is blank or
        // automatic.
        body.put(
            "size",
            sizeParams.width?.let { width -> sizeParams.height?.let { height -> "${width}x$height" } }
                ?: relayConfig?.sizeFor(aspectRatio, resolution)?.takeIf { it.isNotBlank() }
                ?: ratioToPixels(aspectRatio, resolution.ifBlank { quality })
        )
        relayConfig?.qualityValue(quality)?.takeIf { it.isNotBlank() }?.let {
            body.put("quality", it)
        }
        // Only select-type parameters without an enable field are sent, each with its default
        // converted by toJsonValue. A blank default adds nothing.
        relayConfig?.parameters?.forEach { parameter ->
            if (parameter.valueType.equals("select", true) && parameter.enableField.isBlank()) {
                parameter.defaultValue.toJsonValue()?.let { body.put(parameter.field, it) }
            }
        }
        // Custom parameters must be a JSON object. Its keys are written last, so they override
        // model, stream, size, quality and earlier parameters. Malformed text throws, and
        // generateImage's catch turns that into a failure.
        relayConfig?.customParamsText?.takeIf { it.isNotBlank() }?.let { custom ->
            JSONObject(custom).keys().forEach { key -> body.put(key, JSONObject(custom).opt(key)) }
        }
        log(onLog, "OpenAIProtocol", "中转聊天生图：尺寸 ${body.optString("size").ifBlank { "${sizeParams.width}x${sizeParams.height}" }}，引用图 ${referenceImages.size} 张")
        tryChatImageRequest(url, config.apiKey, body, onLog)
    }

    /**
     * Builds a flat JSON body whose field names come from the profile, with "prompt", "model",
     * "size" and "quality" as defaults, and posts it with the given client. It reads the first
     * image value from several response shapes.
     */
    private suspend fun generateProfiledJsonRequest(
        client: OkHttpClient,
        url: String,
        config: ApiConfig,
        prompt: String,
        quality: String,
        resolution: String,
        aspectRatio: String,
        negativePrompt: String,
        referenceImages: List<File>,
        profile: ImageModelParameterProfile,
        onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val body = JSONObject()
        body.put(profile.promptField.ifBlank { "prompt" }, prompt)
        body.put(profile.modelField.ifBlank { "model" }, config.selectedModel)
        // The negative prompt always uses the fixed "negative_prompt" key, whatever field names
        // the profile sets.
        if (negativePrompt.isNotBlank()) body.put("negative_prompt", negativePrompt)
        val size = profile.sizeFor(aspectRatio, resolution)
        if (size.isNotBlank()) body.put(profile.sizeField.ifBlank { "size" }, size)
        val qualityValue = profile.qualityValue(quality)
        if (qualityValue.isNotBlank()) body.put(profile.qualityField.ifBlank { "quality" }, qualityValue)
        // A parameter whose enableField is set is enabled only if that key is already in the body
        // with the value true or "true". The body is built in order, so the enabling field must
        // have been written earlier, for example by a previous parameter.
        profile.parameters.forEach { parameter ->
            val enabled = parameter.enableField.isBlank() ||
                body.opt(parameter.enableField) == true ||
                body.opt(parameter.enableField) == "true"
            if (parameter.valueType.equals("select", true) && enabled && (parameter.field.isNotBlank() || parameter.headerField.isNotBlank())) {
                parameter.defaultValue.toJsonValue()?.let {
                    if (parameter.field.isNotBlank()) body.put(parameter.field, it)
                    if (parameter.headerField.isNotBlank()) client.newBuilder().addInterceptor { chain ->
                        chain.proceed(chain.request().newBuilder().addHeader(parameter.headerField, parameter.defaultValue).build())
                    }.build()
                }
            }
        }
        // runCatching makes a blank or malformed custom parameter text leave the body unchanged
        // instead of failing the request. Valid keys override earlier fields.
        runCatching {
            val custom = JSONObject(profile.customParamsText)
            custom.keys().forEach { key -> body.put(key, custom.opt(key)) }
        }
        // All reference images are encoded as JPEG data URLs and joined into one comma-separated
        // string under the profile's reference field, not a JSON array. An undecodable file ends
        // the call with a failure.
        if (referenceImages.isNotEmpty() && profile.referenceField.isNotBlank()) {
            body.put(
                profile.referenceField,
                referenceImages.map { file ->
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        ?: return@withContext Pair(false, "参考图读取失败")
                    val output = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 86, output)
                    bitmap.recycle()
                    "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
                }.joinToString(",")
            )
        }
        log(onLog, "OpenAIProtocol", "接入模型参数：${body.length()} 个字段")
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A non-2xx reply keeps its status and the first 180 characters of the body as the
            // error.
            if (!response.isSuccessful) return@use Pair(false, "HTTP ${response.code}: ${text.take(180)}")
            val json = JSONObject(text)
            // Lookup order is data[0].url, then data[0].b64_json, then data[0].image, then
            // data.image_url, then top-level image_url and url, then images[0].url. The first
            // non-blank value wins.
            val data = json.optJSONArray("data")?.optJSONObject(0)
            val candidate = data?.optString("url").orEmpty()
                .ifBlank { data?.optString("b64_json").orEmpty() }
                .ifBlank { data?.optString("image").orEmpty() }
                .ifBlank { json.optJSONObject("data")?.optString("image_url").orEmpty() }
                .ifBlank { json.optString("image_url") }
                .ifBlank { json.optString("url") }
                .ifBlank { json.optJSONArray("images")?.optJSONObject(0)?.optString("url").orEmpty() }
            if (candidate.isNotBlank()) Pair(true, candidate) else Pair(false, extractErrorMessage(text))
        }
    }

    /**
     * Result of one upload: url is set on success, unsupported marks a service without this upload
     * route, and error holds a message for any other failure.
     */
    data class UploadImageResult(
        val url: String? = null,
        val unsupported: Boolean = false,
        val error: String = ""
    )

    /**
     * Shrinks one reference image, posts it as multipart to images/upload, and reads back a hosted
     * file URL for the URL-based reference request.
     */
    private suspend fun uploadReferenceImage(
        client: OkHttpClient, baseUrl: String, file: File, onLog: ((String) -> Unit)?
    ): UploadImageResult = withContext(Dispatchers.IO) {
        // 压缩图片
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            ?: return@withContext UploadImageResult(error = "参考图读取失败")
        /**
         * The longest side is capped at 512 pixels, and smaller images keep their size. For
         * example, 2048x1536 gives a ratio of 0.25 and becomes 512x384.
         */
        val ratio = 512.0 / maxOf(bitmap.width, bitmap.height)
        val w = if (ratio < 1.0) (bitmap.width * ratio).toInt() else bitmap.width
        val h = if (ratio < 1.0) (bitmap.height * ratio).toInt() else bitmap.height
        val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        scaled.recycle(); bitmap.recycle()

        /**
         * Multipart form with the JPEG under "file" and purpose set to "generation".
         */
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "reference.jpg", baos.toByteArray().toRequestBody("image/jpeg".toMediaType()))
            .addFormDataPart("purpose", "generation")
            .build()

        val req = Request.Builder()
            .url("${baseUrl}images/upload")
            .post(requestBody)
            .build()

        try {
            client.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string() ?: ""
                // Only a 404 from this host counts as unsupported. A 404 from any other host is an
                // ordinary upload error.
                if (resp.code == 404 && baseUrl.contains("toapis.com", true)) {
                    log(onLog, "OpenAIProtocol", "toapis.com 不支持 image/upload，改用 image_urls 尝试")
                    return@withContext UploadImageResult(unsupported = true)
                }
                if (!resp.isSuccessful) {
                    log(onLog, "OpenAIProtocol", "上传失败 HTTP ${resp.code}")
                    return@withContext UploadImageResult(error = "参考图上传失败：${extractErrorMessage(bodyStr)}")
                }
                // A body that is not JSON throws here and is reported through the catch below as
                // an upload failure.
                val obj = JSONObject(bodyStr)
                // The file URL is looked up under data.file_url, then at the top level.
                val fileUrl = (obj.optJSONObject("data")?.optString("file_url") ?: "").ifBlank {
                    obj.optString("file_url") ?: obj.optString("url") ?: ""
                }
                if (fileUrl.isNotBlank()) {
                    log(onLog, "OpenAIProtocol", "✓ 上传成功: $fileUrl")
                    return@withContext UploadImageResult(url = fileUrl)
                }
                log(onLog, "OpenAIProtocol", "上传响应未找到 url: ${bodyStr.take(200)}")
                return@withContext UploadImageResult(error = "上传成功但接口没有返回可用于生图的图片地址：${extractErrorMessage(bodyStr)}")
            }
        } catch (e: Exception) {
            log(onLog, "OpenAIProtocol", "上传异常: ${e.javaClass.simpleName}: ${e.message}")
            return@withContext UploadImageResult(error = "参考图上传失败：${networkErrorMessage(e, "请求异常")}")
        }
    }

    /**
     * Posts a JSON generation request that passes the hosted reference image URLs as an array
     * under fieldName. It sends the raw ratio and quality labels and asks for URL output through
     * both output_format and response_format.
     */
    private suspend fun tryReferenceUrlRequest(
        client: OkHttpClient, url: String, model: String, prompt: String,
        quality: String, aspectRatio: String, fieldName: String,
        imageUrls: List<String>, onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        log(onLog, "OpenAIProtocol", "--- 参考图请求: $fieldName(${imageUrls.size}张) ---")
        val body = JSONObject().apply {
            put("model", model); put("prompt", prompt)
            put("aspect_ratio", aspectRatio); put("quality", quality)
            put("output_format", "url"); put("response_format", "url")
            put(fieldName, JSONArray().apply { imageUrls.forEach { put(it) } })
        }
        log(onLog, "OpenAIProtocol", "body: ${body.toString().take(200)}")
        val req = Request.Builder().url(url)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // The TASK: prefix, endpoint-switch text and HTTP status prefixes in this result are what
        // generateImage checks to choose its next step.
        val result = parseResponse(client, req, onLog)
        log(onLog, "OpenAIProtocol", "响应: ${if (result.first) "成功 ${result.second.take(80)}" else "失败 ${result.second.take(100)}"}")
        result
    }

    /**
     * Sends the reference image files themselves as multipart parts named imageField, with model,
     * prompt and size. This is for services that have no upload route.
     */
    private suspend fun tryImageEditRequest(
        client: OkHttpClient, url: String, model: String, prompt: String,
        size: String, images: List<File>, imageField: String,
        onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        log(onLog, "OpenAIProtocol", "--- 图片编辑请求: $imageField(${images.size}张) ---")
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", model)
            .addFormDataPart("prompt", prompt)
            .addFormDataPart("size", size)
            .apply {
                images.forEachIndexed { index, file ->
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        ?: return@withContext Pair(false, "参考图读取失败")
                    // The longest side is capped at 1024. For example, 3000x2000 gives a scale of
                    // about 0.341 and becomes 1024x682, while a 800x600 image is sent unscaled.
                    val scale = 1024.0 / maxOf(bitmap.width, bitmap.height)
                    val scaledBitmap = if (scale < 1.0) {
                        Bitmap.createScaledBitmap(
                            bitmap,
                            (bitmap.width * scale).toInt(),
                            (bitmap.height * scale).toInt(),
                            true
                        )
                    } else {
                        bitmap
                    }
                    val output = ByteArrayOutputStream()
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
                    // When no scaling happened, scaledBitmap is the same object as bitmap, so it
                    // is recycled only once, on the next line.
                    if (scaledBitmap !== bitmap) scaledBitmap.recycle()
                    bitmap.recycle()
                    // Parts are named reference_1.jpg, reference_2.jpg and so on, all under the
                    // same form field.
                    addFormDataPart(
                        imageField,
                        "reference_${index + 1}.jpg",
                        output.toByteArray().toRequestBody("image/jpeg".toMediaType())
                    )
                }
            }
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Content-Type", "multipart/form-data")
            .addHeader("Accept", "application/json")
            .post(requestBody)
            .build()
        // The reply is parsed the same way as generation replies, so edit endpoints that answer
        // with a task token are also polled by the caller.
        val result = parseResponse(client, request, onLog)
        log(onLog, "OpenAIProtocol", "响应: ${if (result.first) "成功 ${result.second.take(80)}" else "失败 ${result.second.take(100)}"}")
        result
    }

    // ══════════════ 内部方法 ══════════════

    private suspend fun tryRequest(
        client: OkHttpClient, url: String, model: String, prompt: String,
        quality: String, sizeParam: String, useRatioFormat: Boolean,
        qualityValueOverride: String? = null, qualityFieldOverride: String? = null,
        onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Sends one JSON generation request with n set to 1. sizeParam goes in aspect_ratio when
        // useRatioFormat is true, otherwise in size, for example "16:9" or "1792x960".
        val fmt = if (useRatioFormat) "比例($sizeParam)" else "像素($sizeParam)"
        log(onLog, "OpenAIProtocol", "--- 请求: $model [$fmt] ---")
        val body = JSONObject().apply {
            put("model", model); put("prompt", prompt)
            put("n", 1)
            if (useRatioFormat) put("aspect_ratio", sizeParam) else put("size", sizeParam)
            // An explicit quality value wins and goes under the override field name, defaulting to
            // "quality".
            if (qualityValueOverride != null) {
                put(qualityFieldOverride ?: "quality", qualityValueOverride)
            } else if (quality == "4K") {
                // Without an override, only the "4K" label adds quality and output_format, set to
                // "high" and "png". Other labels send no quality field.
                put("quality", "high")
                put("output_format", "png")
            }
        }
        val req = Request.Builder().url(url)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val result = parseResponse(client, req, onLog)
        log(onLog, "OpenAIProtocol", "响应: ${if (result.first) "成功 ${result.second.take(80)}" else "失败 ${result.second.take(100)}"}")
        result
    }

    /**
     * Uses a fresh client with no auth interceptor, so the Bearer header is set on the request
     * itself. It keeps HTTP/1.1 and the long read and write timeouts of the shared client.
     */
    private fun tryChatImageRequest(
        url: String,
        apiKey: String,
        requestBody: JSONObject,
        onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> {
        val client = OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(url)
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $apiKey")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        return parseResponse(client, request, onLog)
    }

    /**
     * Polls the task endpoint at most 10 times with a growing wait of 3, 6, … 30 seconds, about
     * 165 seconds in total. Failed HTTP calls and exceptions only log and move to the next
     * attempt.
     */
    private suspend fun pollTask(baseUrl: String, apiKey: String, taskId: String, onLog: ((String) -> Unit)?): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            // Polling uses SharedHttp.default with its own values rather than the keyed client.
            // The Authorization header is therefore added to each request below.
            val client = SharedHttp.default(120, 15)
            for (i in 1..10) {
                delay(i * 3000L)
                log(onLog, "OpenAIProtocol", "轮询 $i/10 taskId=$taskId")
                try {
                    // The task URL is the base without trailing slashes plus
                    // /images/generations/tasks/{id}. The current-millis _cacheBust query gives
                    // every poll a distinct URL.
                    val qUrl = (baseUrl.trimEnd('/') + "/images/generations/tasks/$taskId").toHttpUrl()
                        .newBuilder().addQueryParameter("_cacheBust", System.currentTimeMillis().toString()).build()
                    val req = Request.Builder().url(qUrl).addHeader("Authorization","Bearer $apiKey").get().build()
                    client.newCall(req).execute().use { r ->
                        val b = r.body?.string()
                        if (r.isSuccessful && b != null) {
                            val o = JSONObject(b)
                            val st = o.optString("status")
                            // Status matching is exact and case-sensitive. Only these five
                            // spellings count as finished.
                            if (st=="succeeded"||st=="completed"||st=="success"||st=="SUCCEEDED"||st=="COMPLETED") {
                                // 从多个位置尝试获取图片 URL
                                val url = extractUrlFromTaskResult(o)
                                if (url != null) {
                                    log(onLog, "OpenAIProtocol", "轮询完成 -> url=$url")
                                    return@withContext Pair(true, url)
                                }
                                log(onLog, "OpenAIProtocol", "轮询完成但未找到 URL: ${b.take(200)}")
                                // A finished task with no URL found still counts as success, and
                                // the raw response body is returned as the result text.
                                return@withContext Pair(true, b)
                            }
                            // Failed tasks end polling at once with the service's error message.
                            if (st=="failed"||st=="FAILED") { log(onLog,"OpenAIProtocol","轮询失败: ${b.take(80)}"); return@withContext Pair(false,extractErrorMessage(b)) }
                            val progress = o.optInt("progress", -1)
                            log(onLog, "OpenAIProtocol", "轮询: status=$st progress=$progress%")
                            // At 90% progress or more, a URL already in the result is taken
                            // without waiting for a final status. A missing progress field reads
                            // as -1 and never triggers this.
                            if (progress >= 90) {
                                val url = extractUrlFromTaskResult(o)
                                if (url != null) {
                                    log(onLog, "OpenAIProtocol", "progress ${progress}% 提前获取 URL")
                                    return@withContext Pair(true, url)
                                }
                            }
                        } else { log(onLog,"OpenAIProtocol","轮询 HTTP ${r.code}") }
                    }
                } catch (e: Exception) { log(onLog,"OpenAIProtocol","轮询异常: ${e.message}") }
            }
            // All 10 attempts passed without a finished, failed or early-URL answer.
            Pair(false,"轮询超时")
        }

    /**
     * Returns the first non-blank image URL found in a task response, or null.
     */
    internal fun extractUrlFromTaskResult(json: JSONObject): String? {
        val result = json.optJSONObject("result")
        // Lookup order is result.data[0].url, then data[0].url, result.images[0].url,
        // images[0].url, output.url and finally result.url. The literal text "null" is skipped as
        // well as blank values.
        listOf(
            result?.optJSONArray("data")?.optJSONObject(0)?.optString("url"),
            json.optJSONArray("data")?.optJSONObject(0)?.optString("url"),
            result?.optJSONArray("images")?.optJSONObject(0)?.optString("url"),
            json.optJSONArray("images")?.optJSONObject(0)?.optString("url"),
            json.optJSONObject("output")?.optString("url"),
            result?.optString("url")
        ).firstOrNull { !it.isNullOrBlank() && it != "null" }?.let { return it }
        return null
    }

    /**
     * Shared reply parser for the generic routes. It returns an "HTTP code: message" failure, a
     * "TASK:" marker, an image URL or base64 text, or a failure text. Every exception, including a
     * non-JSON success body, becomes a failure via networkErrorMessage.
     */
    private fun parseResponse(client: OkHttpClient, request: Request, onLog: ((String) -> Unit)?): Pair<Boolean, String> {
        return try {
            // Each return inside use leaves parseResponse directly, and use closes the response
            // first.
            client.newCall(request).execute().use { resp ->
                val bodyStr = resp.body?.string() ?: ""
                log(onLog, "OpenAIProtocol", "HTTP ${resp.code}  body.len=${bodyStr.length}")
                if (!resp.isSuccessful) {
                    return Pair(false, "HTTP ${resp.code}: ${extractErrorMessage(bodyStr)}")
                }

                val json = JSONObject(bodyStr)
                // A non-blank task_id wins over any image data in the same reply.
                json.optString("task_id")?.let { if (it.isNotBlank()) return Pair(true, "TASK:$it") }

                // images/edits 可能返回 data 是字符串（轮询令牌），也可能是数组（生图结果）
                val dataField = json.opt("data")
                // A string data field is treated as an async token and polled like a task id,
                // while an empty string is a failure.
                if (dataField is String) {
                    // data 是字符串 → 可能是异步任务标识，轮询获取
                    val token = dataField
                    if (token.isNotBlank()) return Pair(true, "TASK:$token")
                    return Pair(false, "提交成功但无轮询标识")
                }

                // Only the first item of a data array is read. The chain then falls back to
                // top-level url, images[0].url and output[0].url.
                val firstDataItem = (dataField as? JSONArray)?.optJSONObject(0)
                val url = firstDataItem?.optString("url").orEmpty()
                    .ifBlank { firstDataItem?.optString("b64_json").orEmpty() }
                    .ifBlank { firstDataItem?.optString("image").orEmpty() }
                    .ifBlank { json.optString("url") }
                    .ifBlank { json.optJSONArray("images")?.optJSONObject(0)?.optString("url").orEmpty() }
                    .ifBlank { json.optJSONArray("output")?.optJSONObject(0)?.optString("url").orEmpty() }
                if (url.isNotBlank()) Pair(true, url)
                else Pair(false, "未找到图片数据")
            }
        } catch (e: Exception) {
            Pair(false, networkErrorMessage(e, "请求异常"))
        }
    }

    /**
     * Prefers error.message, then a top-level message. A body that is not JSON yields its first
     * 150 characters.
     */
    internal fun extractErrorMessage(bodyStr: String): String {
        return try {
            val obj = JSONObject(bodyStr)
            obj.optJSONObject("error")?.optString("message")
                ?: obj.optString("message")
                ?: bodyStr.take(150)
        } catch (_: Exception) { bodyStr.take(150) }
    }

    /**
     * DNS failures and timeouts get fixed user-facing texts. The timeout text asks the user to
     * check the task history before resubmitting, since the job may still be running.
     */
    internal fun networkErrorMessage(e: Exception, fallback: String): String = when (e) {
        is UnknownHostException -> "网络无法解析服务地址，请检查网络后重试"
        is SocketTimeoutException -> "请求等待超时，请先查看平台任务记录，避免立即重复提交"
        else -> e.message ?: fallback
    }

    /**
     * Turns the configured endpoint into a full URL. It falls back to the base plus
     * "images/generations" when the endpoint is blank or cannot be resolved.
     */
    private fun resolveGenerationEndpoint(baseUrl: String, configuredEndpoint: String): String {
        if (configuredEndpoint.isBlank()) return baseUrl + "images/generations"
        // An absolute http or https endpoint is used as it is.
        configuredEndpoint.toHttpUrlOrNull()?.let { return it.toString() }
        val base = baseUrl.toHttpUrlOrNull() ?: return baseUrl + "images/generations"
        val endpoint = configuredEndpoint.trim()
        return when {
            // A leading slash resolves from the host root and drops the base path. For example,
            // base ".../v1/" with "/images/generations" gives "/images/generations" on that host.
            endpoint.startsWith("/") -> base.resolve(endpoint)?.toString()
            // An endpoint like "v1/images/generations" replaces the whole base path with
            // "/v1/images/generations" and clears any query. Any other relative text resolves
            // under the base path.
            endpoint.matches(Regex("v\\d+/.+", RegexOption.IGNORE_CASE)) ->
                base.newBuilder().encodedPath("/$endpoint").query(null).build().toString()
            else -> base.resolve(endpoint)?.toString()
        } ?: baseUrl + "images/generations"
    }

    /**
     * Picks a long side from the first pixel or K marker found in the label, then derives the
     * short side floored to a multiple of 64. For example, "9:16" with "1K" gives 1024*9/16 = 576,
     * so "576x1024". Unknown ratios are square.
     */
    private fun ratioToPixels(aspectRatio: String, quality: String = "标准 1K"): String {
        // Checks run in this order, so a label containing both "1280" and "4K" gets 1280. Labels
        // with no marker get 1024.
        val base = when {
            quality.contains("1280") -> 1280
            quality.contains("896") -> 896
            quality.contains("704") -> 704
            quality.contains("512") -> 512
            quality.contains("4K", true) -> 2048
            quality.contains("2K", true) -> 1792
            else -> 1024
        }
        return when (aspectRatio) {
            "3:4" -> "${base * 3 / 4 / 64 * 64}x$base"
            "4:3" -> "${base}x${base * 3 / 4 / 64 * 64}"
            "16:9" -> "${base}x${base * 9 / 16 / 64 * 64}"
            "9:16" -> "${base * 9 / 16 / 64 * 64}x$base"
            else -> "${base}x$base"
        }
    }

    /**
     * A width and height that are either both absent or parsed from ratioToPixels output.
     */
    private class OpenAiImageSize(val width: Int?, val height: Int?)

    /** Width and height from the ratio and resolution labels, as ratioToPixels gives them; none for a blank or automatic ratio. */
    private fun resolveOpenAiImageSize(aspectRatio: String, resolution: String): OpenAiImageSize {
        if (aspectRatio.isBlank() || aspectRatio == "自动" || aspectRatio.equals("auto", true)) return OpenAiImageSize(null, null)
        val parts = ratioToPixels(aspectRatio, resolution).split("x")
        return OpenAiImageSize(parts.getOrNull(0)?.toIntOrNull(), parts.getOrNull(1)?.toIntOrNull())
    }

    /** A parameter's default text as a JSON value: true/false, a number, else the text; blank gives null. */
    private fun String.toJsonValue(): Any? = trim().takeIf { it.isNotEmpty() }?.let { text ->
        text.toBooleanStrictOrNull() ?: text.toLongOrNull() ?: text.toDoubleOrNull() ?: text
    }

    /**
     * Fixed sizes for images/edits: portrait ratios get 1024x1536, landscape ratios get 1536x1024,
     * and everything else is square.
     */
    private fun ratioToEditPixels(aspectRatio: String): String = when (aspectRatio) {
        "3:4", "9:16" -> "1024x1536"
        "4:3", "16:9" -> "1536x1024"
        else -> "1024x1024"
    }

    private fun normalizeUrl(url: String): String = url.trim().let {
        val s = if (it.endsWith("/")) it else "$it/"
        if (!s.startsWith("http://") && !s.startsWith("https://")) "https://$s" else s
    }

    /**
     * Every request gets "Bearer <apiKey>", replacing any existing Authorization header. The pool
     * keeps no idle connections, and retryOnConnectionFailure is off, so a failed call is not
     * silently resent. A call timeout of 0 means no overall limit beyond the 60 s connect, 300 s
     * read and 180 s write timeouts.
     */
    private fun buildOkHttpClient(apiKey: String): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Authorization", "Bearer $apiKey")
                        .build()
                )
            })
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
}
