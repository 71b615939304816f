/*
 * Sends one image-generation request to a Stable Diffusion style HTTP API and turns the reply into
 * a result. generateImage picks the endpoint, gets the size from dimensions, and builds a JSON
 * payload in which any reference images become base64 init_images. It posts the payload through a
 * new client that adds bearer auth, then reads the reply with extractImage, which falls back to
 * findUrl. The result pairs a success flag with either the image (a data URL or an http(s) URL) or
 * an error message, and any exception is caught and returned as a failure.
 */
package com.calsatec.data.protocols

import android.util.Base64
import com.calsatec.data.ImageGenProtocol
import com.calsatec.model.ApiConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class StableDiffusionProtocol : ImageGenProtocol {

    override suspend fun generateImage(
        config: ApiConfig,
        prompt: String,
        quality: String,
        resolution: String,
        aspectRatio: String,
        negativePrompt: String,
        referenceImages: List<File>,
        referenceStrength: Float,
        onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = normalizeUrl(config.baseUrl)
            val modelInfo = config.modelDetails.find { it.name.equals(config.selectedModel, ignoreCase = true) }
            // The endpoint comes from the runtime profile if that is non-blank, else from the
            // model whose name matches selectedModel ignoring case, else from the fallback chosen
            // by whether reference images exist.
            val configuredEndpoint = config.runtimeImageProfile?.endpoint?.ifBlank { null } ?: modelInfo?.apiEndpoint.orEmpty()
            val fallbackEndpoint = if (referenceImages.isEmpty()) "/sdapi/v1/txt2img" else "/sdapi/v1/img2img"
            var endpoint = configuredEndpoint.ifBlank { fallbackEndpoint }
            // With reference images, a txt2img path is rewritten, so "/sdapi/v1/txt2img" becomes
            // "/sdapi/v1/img2img". The reverse rewrite is not done.
            if (referenceImages.isNotEmpty() && endpoint.contains("txt2img", ignoreCase = true)) {
                endpoint = endpoint.replace("txt2img", "img2img", ignoreCase = true)
            }
            val url = resolveEndpoint(baseUrl, endpoint)
            val size = dimensions(aspectRatio, resolution, quality)
            val payload = JSONObject().apply {
                put("prompt", prompt)
                put("negative_prompt", negativePrompt)
                put("width", size.first)
                put("height", size.second)
                // Sampling settings are fixed; only the prompts, size, checkpoint and denoising
                // strength change per call.
                put("steps", 28)
                put("cfg_scale", 7)
                put("batch_size", 1)
                put("n_iter", 1)
                put("sampler_name", "Euler a")
                put("send_images", true)
                put("save_images", false)
                if (config.selectedModel.isNotBlank()) {
                    put("override_settings", JSONObject().put("sd_model_checkpoint", config.selectedModel))
                }
                if (referenceImages.isNotEmpty()) {
                    put("init_images", JSONArray().apply {
                        referenceImages.forEach { image ->
                            val mime = if (image.extension.equals("png", true)) "image/png" else "image/jpeg"
                            put("data:$mime;base64," + Base64.encodeToString(image.readBytes(), Base64.NO_WRAP))
                        }
                    })
                    // The strength is clamped, so 1.4 is sent as 1.0 and -0.2 as 0.0.
                    put("denoising_strength", referenceStrength.coerceIn(0f, 1f))
                }
            }
            onLog?.invoke("Stable Diffusion: POST $url")
            onLog?.invoke("Stable Diffusion: ${if (referenceImages.isEmpty()) "文生图" else "图生图"} ${size.first}x${size.second}")
            client(config.apiKey).newCall(
                Request.Builder()
                    .url(url)
                    .post(payload.toString().toRequestBody("application/json".toMediaType()))
                    .build()
            ).execute().use { response ->
                val body = response.body?.string().orEmpty()
                onLog?.invoke("Stable Diffusion: HTTP ${response.code}")
                // A non-2xx status returns the text picked by errorMessage rather than throwing.
                if (!response.isSuccessful) return@withContext false to errorMessage(body)
                val json = runCatching { JSONObject(body) }.getOrNull()
                    ?: return@withContext false to "Stable Diffusion 返回不是有效 JSON"
                val image = extractImage(json)
                if (image != null) {
                    onLog?.invoke("Stable Diffusion: 已获取图片结果")
                    true to image
                } else {
                    false to "Stable Diffusion 响应成功但未找到 images 结果"
                }
            }
        } catch (error: Exception) {
            onLog?.invoke("Stable Diffusion: ${error.message.orEmpty()}")
            false to (error.message ?: "Stable Diffusion 请求失败")
        }
    }

    private fun extractImage(json: JSONObject): String? {
        // Only the first entry of images is used. A missing array, or a blank or "null" first
        // entry, falls back to a search of the whole response. Bare base64 is assumed to be PNG
        // and wrapped in a data URL.
        val images = json.optJSONArray("images") ?: return findUrl(json)
        val first = images.optString(0).trim()
        if (first.isBlank() || first == "null") return findUrl(json)
        return if (first.startsWith("data:image/", true) || first.startsWith("http://", true) || first.startsWith("https://", true)) {
            first
        } else {
            "data:image/png;base64,$first"
        }
    }

    /**
     * The search is depth-first and stops below depth 6. For an object, the direct URL keys are
     * checked before recursing into data, result, output and images. For an array, the first match
     * wins. The "http" prefix test also accepts https.
     */
    private fun findUrl(node: Any?, depth: Int = 0): String? {
        if (depth > 6) return null
        return when (node) {
            is JSONObject -> {
                listOf("url", "image_url", "result_url", "output_url").firstNotNullOfOrNull { key ->
                    node.optString(key).takeIf { it.startsWith("http", true) || it.startsWith("data:image/", true) }
                } ?: listOf("data", "result", "output", "images").firstNotNullOfOrNull { key ->
                    findUrl(node.opt(key), depth + 1)
                }
            }
            is JSONArray -> (0 until node.length()).asSequence().mapNotNull { findUrl(node.opt(it), depth + 1) }.firstOrNull()
            is String -> node.takeIf { it.startsWith("http", true) || it.startsWith("data:image/", true) }
            else -> null
        }
    }

    /**
     * For example, "2K" at 16:9 gives a target of 1536 and a height of 1536*9/16 = 864, so
     * 1536x864. The default 1024 at 2:3 gives 682, aligned down to 680, so 680x1024. 4K is tested
     * before 2K, so a label with both gets 2048.
     */
    private fun dimensions(ratio: String, resolution: String, quality: String): Pair<Int, Int> {
        val target = when {
            resolution.contains("4K", true) || quality.contains("4K", true) -> 2048
            resolution.contains("2K", true) || quality.contains("2K", true) -> 1536
            resolution.contains("540", true) -> 768
            else -> 1024
        }
        // Rounds down to a multiple of 8, e.g. 682 becomes 680.
        fun aligned(value: Int) = value / 8 * 8
        // Any unrecognised ratio string gives a square.
        return when (ratio.trim()) {
            "9:16" -> aligned(target * 9 / 16) to target
            "16:9" -> target to aligned(target * 9 / 16)
            "3:4" -> aligned(target * 3 / 4) to target
            "4:3" -> target to aligned(target * 3 / 4)
            "2:3" -> aligned(target * 2 / 3) to target
            "3:2" -> target to aligned(target * 2 / 3)
            else -> target to target
        }
    }

    private fun normalizeUrl(value: String): String {
        val raw = value.trim()
        val prefixed = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw else "https://$raw"
        return prefixed.trimEnd('/') + "/"
    }

    private fun resolveEndpoint(base: String, endpoint: String): String {
        // An endpoint that is already an absolute http(s) URL ignores the base.
        endpoint.toHttpUrlOrNull()?.toString()?.let { return it }
        val normalizedBase = base.toHttpUrlOrNull() ?: throw IllegalArgumentException("Base URL 格式无效")
        return normalizedBase.resolve(endpoint).toString()
    }

    /**
     * A new client is built on every call. Authorization is added only when the key is non-blank.
     * The read timeout lets one generation take up to ten minutes.
     */
    private fun client(apiKey: String): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder().header("Content-Type", "application/json")
                if (apiKey.isNotBlank()) builder.header("Authorization", "Bearer $apiKey")
                chain.proceed(builder.build())
            }
            .connectTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(600, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Tries detail, then error.message, then message. If all are blank, or the body is not JSON,
     * it returns the first 260 characters of the raw body.
     */
    private fun errorMessage(body: String): String {
        return runCatching {
            val json = JSONObject(body)
            json.optString("detail")
                .ifBlank { json.optJSONObject("error")?.optString("message").orEmpty() }
                .ifBlank { json.optString("message") }
                .ifBlank { body.take(260) }
        }.getOrDefault(body.take(260))
    }
}
