/*
 * Works out which aspect ratios and quality tiers an OpenAI-style image generation endpoint
 * accepts for the configured model, by sending small real generation requests and reading how the
 * server answers. `detect` first checks `ModelCapabilityRegistry`, and returns early if that gives
 * an answer. Otherwise `detectFormat` picks the request shape once. Then `probeParam` runs
 * concurrently for each ratio and each quality, all through one authenticated `OkHttpClient`. Each
 * probe builds its JSON with `buildBody` and is classified by `sendProbe`, which matches error
 * text against keywords. Only a size or quality rejection makes an option unsupported.
 */
package com.calsatec.model

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 探测某个模型在具体 API 渠道上的参数支持情况。
 *
 * 工作流程：
 * 1. 先发一个 1:1 标准请求判断参数格式（"1K" vs "1024x1024"）
 * 2. 根据格式逐个探测每个尺寸/清晰度选项
 * 3. 返回 DetectionResult，告知哪些选项被接受
 *
 * 每个探测请求使用最小 prompt（"a"），生成失败也没关系——
 * 只要 HTTP 层面没有报错就说明服务器接受了这个参数（真正的生成错误和参数错误不同）。
 */
object ModelCapabilityDetector {

    // ── 数据类 ─────────────────────────────────────────────────────────────────

    data class DetectionResult(
        val supportedRatios: List<String>,       // 服务器接受的尺寸值
        val supportedQualities: List<String>,     // 服务器接受的清晰度值
        val detectedAt: Long = System.currentTimeMillis()
    )

    /**
     * Only `SIZE_REJECTED` and `QUALITY_REJECTED` mark an option as refused in `probeParam`, so
     * `AUTH_ERROR` and `OTHER_ERROR` end up counted as accepted there.
     */
    private enum class ProbeResult {
        ACCEPTED,           // HTTP 200 / 400 但非参数错误 → 参数被接受
        SIZE_REJECTED,      // 400 且错误描述中含尺寸相关关键词
        QUALITY_REJECTED,   // 400 且错误描述中含清晰度相关关键词
        AUTH_ERROR,         // 401/403 认证失败
        OTHER_ERROR         // 其他错误
    }

    /**
     * Chosen once per `detect` call. It decides both how `size` is written and whether the tier
     * goes under the `resolution` key or the `quality` key.
     */
    private enum class ParamFormat {
        RATIO_FORMAT,   // "1:1", "16:9" 等比例格式
        PIXEL_FORMAT,   // "1024x1024", "1792x1024" 等像素格式
        UNKNOWN         // 未知格式，不做限制
    }

    // 全量尺寸选项（探测用）
    private val ALL_RATIOS = listOf("1:1", "16:9", "9:16", "4:3", "3:4")
    // 全量清晰度选项
    private val ALL_QUALITIES = listOf("标准 1K", "高清 2K", "超清 4K")

    // ── 主入口 ─────────────────────────────────────────────────────────────────

    /**
     * @param config 当前 API 渠道配置（含 baseUrl / apiKey）
     * @param onProgress 进度回调 (0.0~1.0, 当前探测项描述)
     */
    suspend fun detect(
        config: ApiConfig,
        onProgress: (Float, String) -> Unit = { _, _ -> }
    ): DetectionResult = withContext(Dispatchers.IO) {
        // `normalizeUrl` guarantees a trailing slash and a scheme, so a bare base such as a host
        // plus "/v1" becomes a full https URL ending in "v1/images/generations".
        val url = normalizeUrl(config.baseUrl) + "images/generations"
        val model = config.selectedModel
        // This single client is shared by every probe, including the concurrent ones, and its
        // interceptor adds the bearer key to each request.
        val client = buildClient(config.apiKey)

        // 已知模型直接返回内置规则，跳过探测
        ModelCapabilityRegistry.getCapabilities(model)?.let { caps ->
            if (caps.ratioValues.isNotEmpty() || caps.qualityValues.isNotEmpty()) {
                // The registry shortcut needs at least one non-empty value list. It returns the
                // registry's supported lists without any network call.
                onProgress(1f, "已识别内置模型参数规则")
                return@withContext DetectionResult(caps.supportedRatios, caps.supportedQualities)
            }
        }

        onProgress(0.05f, "开始探测 $model ...")
        Log.d("CapDetector", "开始探测: model=$model url=$url")

        // ① 判断参数格式
        onProgress(0.1f, "检测云端服务格式...")
        // `UNKNOWN` comes back only when both format probes are rejected for size. In that case
        // the full option lists are returned unfiltered.
        val format = detectFormat(client, url, model)
        if (format == ParamFormat.UNKNOWN) {
            Log.w("CapDetector", "无法确定参数格式，返回全部支持")
            onProgress(1f, "无法探测，默认全部支持")
            return@withContext DetectionResult(ALL_RATIOS, ALL_QUALITIES)
        }
        onProgress(0.2f, "云端服务格式: $format")

        // ② 并发探测比例
        onProgress(0.3f, "探测支持的比例...")
        // Each ratio is probed in its own async job and the results are awaited together. Progress
        // uses the job index, so ratio i reports 0.3 + 0.3·(i+1)/5, from 0.36 for the first to 0.6
        // for the last. Callbacks fire as each job finishes, from IO threads and possibly out of
        // order. If no ratio passes, the list falls back to "1:1".
        val ratios = coroutineScope {
            ALL_RATIOS.mapIndexed { i, ratio ->
                async {
                    // Quality is held at the lowest tier, so a rejection here comes from the size
                    // value.
                    val ok = probeParam(client, url, model, format, ratio, "标准 1K")
                    onProgress(0.3f + 0.3f * (i + 1) / ALL_RATIOS.size, "比例 $ratio: ${if (ok) "✓" else "✗"}")
                    ratio to ok
                }
            }.awaitAll()
        }.filter { it.second }.map { it.first }
        // 至少保留默认值
            .ifEmpty { listOf("1:1") }

        // ③ 并发探测清晰度
        onProgress(0.65f, "探测支持的清晰度...")
        // Same pattern for quality at a fixed 1:1 size. Progress runs from 0.75 to 0.95, and the
        // fallback is "标准 1K".
        val qualities = coroutineScope {
            ALL_QUALITIES.mapIndexed { i, quality ->
                async {
                    val ok = probeParam(client, url, model, format, "1:1", quality)
                    onProgress(0.65f + 0.3f * (i + 1) / ALL_QUALITIES.size, "清晰度 $quality: ${if (ok) "✓" else "✗"}")
                    quality to ok
                }
            }.awaitAll()
        }.filter { it.second }.map { it.first }
            .ifEmpty { listOf("标准 1K") }

        onProgress(1f, "探测完成")
        Log.d("CapDetector", "比例: $ratios | 清晰度: $qualities")

        DetectionResult(ratios, qualities)
    }

    // ── 内部方法 ───────────────────────────────────────────────────────────────

    /**
     * 先尝试 size=1:1 + resolution=1k，再尝试 size=1024x1024 + quality=standard，
     * 看哪种格式被服务器接受（只有尺寸相关的 400 错误表示拒绝）。
     */
    private suspend fun detectFormat(
        client: OkHttpClient,
        url: String,
        model: String
    ): ParamFormat = withContext(Dispatchers.IO) {
        // 试比例格式（resolution + size）
        val bodyRatio = buildBody(model, "1:1", "1k", useRatio = true)
        // Any result other than a size rejection selects the ratio format, including auth failures
        // and network exceptions.
        val ratioProbe = sendProbe(client, url, bodyRatio)
        if (ratioProbe != ProbeResult.SIZE_REJECTED) return@withContext ParamFormat.RATIO_FORMAT

        // 试像素格式（size=1024x1024）
        val bodyPixel = buildBody(model, "1024x1024", "standard", useRatio = false)
        val pixelProbe = sendProbe(client, url, bodyPixel)
        // Reached only when the ratio-style size was rejected. Again, anything short of a size
        // rejection counts as acceptance.
        if (pixelProbe != ProbeResult.SIZE_REJECTED) return@withContext ParamFormat.PIXEL_FORMAT

        ParamFormat.UNKNOWN
    }

    /**
     * 探测某组 (ratio, quality) 组合是否被服务器接受
     * @return true = 接受（或至少不是参数错误）
     */
    private suspend fun probeParam(
        client: OkHttpClient,
        url: String,
        model: String,
        format: ParamFormat,
        ratio: String,
        quality: String
    ): Boolean = withContext(Dispatchers.IO) {
        // The ratio format sends the ratio string itself. The pixel format maps it through
        // `ratioToPixel`, where unknown ratios become 1024x1024.
        val size = when (format) {
            ParamFormat.RATIO_FORMAT -> ratio
            ParamFormat.PIXEL_FORMAT -> ratioToPixel(ratio)
            ParamFormat.UNKNOWN -> return@withContext true
        }
        // 比例格式用 "1k"/"2k"/"4k"，像素格式用 "standard"/"hd"
        val resolution = quality.substringAfter(" ").lowercase()
        val pixelQuality = if (quality.contains("4K")) "hd" else "standard"

        val body = buildBody(
            model = model,
            size = size,
            quality = if (format == ParamFormat.RATIO_FORMAT) resolution else pixelQuality,
            useRatio = (format == ParamFormat.RATIO_FORMAT)
        )

        val result = sendProbe(client, url, body)
        Log.d("CapDetector", "probe ratio=$ratio qual=$quality → $result")
        // Every outcome except the two parameter-rejection results counts as support.
        result != ProbeResult.SIZE_REJECTED && result != ProbeResult.QUALITY_REJECTED
    }

    private fun buildBody(model: String, size: String, quality: String, useRatio: Boolean): String {
        val json = org.json.JSONObject().apply {
            put("model", model)
            put("prompt", "a")
            put("n", 1)
            put("size", size)
            // The tier goes under `resolution` for the ratio format and under `quality` for the
            // pixel format, matching the two shapes `detectFormat` tests.
            if (useRatio) put("resolution", quality) else put("quality", quality)
            put("response_format", "url")
        }
        return json.toString()
    }

    private suspend fun sendProbe(client: OkHttpClient, url: String, body: String): ProbeResult =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url(url)
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                val resp = client.newCall(req).execute()
                // A missing body becomes an empty string, so the keyword checks below still run
                // without a null check.
                val bodyStr = resp.body?.string() ?: ""
                Log.d("CapDetector", "probe ${resp.code}: ${bodyStr.take(200)}")

                // Order matters here. Success comes first. Then any response whose body contains
                // "generation.task" is accepted before status codes are checked, so even an error
                // status with that text counts. A 402 is also treated as acceptance.
                when {
                    resp.isSuccessful -> ProbeResult.ACCEPTED
                    // 响应中含 generation.task 视为接受
                    bodyStr.contains("generation.task") -> ProbeResult.ACCEPTED
                    resp.code == 401 || resp.code == 403 -> ProbeResult.AUTH_ERROR
                    resp.code == 402 -> ProbeResult.ACCEPTED
                    resp.code == 400 -> {
                        // 解析错误信息，检查是否和尺寸/清晰度相关
                        val errMsg = try {
                            // The message is taken from `error.message` when the body is JSON in
                            // that shape. Otherwise the raw body is matched, including when
                            // parsing throws.
                            org.json.JSONObject(bodyStr)
                                .optJSONObject("error")
                                ?.optString("message") ?: bodyStr
                        } catch (e: Exception) { bodyStr }
                        val msg = errMsg.lowercase()
                        when {
                            // Size keywords are checked before quality keywords, so a message
                            // mentioning both "size" and "quality" is classified as
                            // `SIZE_REJECTED`.
                            msg.contains("size") || msg.contains("resolution") ||
                            msg.contains("aspect") || msg.contains("dimension") ||
                            msg.contains("width") || msg.contains("height") -> ProbeResult.SIZE_REJECTED
                            msg.contains("quality") || msg.contains("hd") ->
                                ProbeResult.QUALITY_REJECTED
                            else -> ProbeResult.ACCEPTED  // 其他 400 不是我们的参数错误
                        }
                    }
                    else -> ProbeResult.OTHER_ERROR
                }
            } catch (e: Exception) {
                // Timeouts and I/O failures turn into `OTHER_ERROR` rather than propagating, so
                // one failed probe does not cancel its sibling async jobs.
                Log.w("CapDetector", "probe exception: ${e.message}")
                ProbeResult.OTHER_ERROR
            }
        }

    // ── 工具方法 ───────────────────────────────────────────────────────────────

    private fun ratioToPixel(ratio: String): String = when (ratio) {
        "1:1"  -> "1024x1024"
        "16:9" -> "1792x1024"
        "9:16" -> "1024x1792"
        "4:3"  -> "1024x768"
        "3:4"  -> "768x1024"
        else   -> "1024x1024"
    }

    private fun normalizeUrl(url: String): String {
        var u = url.trim()
        if (!u.endsWith("/")) u += "/"
        if (!u.startsWith("http")) u = "https://$u"
        return u
    }

    /**
     * The interceptor overwrites the Authorization and Content-Type headers on every request. The
     * 15-second connect and 20-second read timeouts limit how long each probe can take.
     */
    private fun buildClient(apiKey: String): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Authorization", "Bearer $apiKey")
                        .header("Content-Type", "application/json")
                        .build()
                )
            }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
}
