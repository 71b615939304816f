/*
 * Wraps a remote model API behind suspend functions that build a fresh OkHttp client for each call
 * and report success as a flag plus text, with no mutable state in the object. Retrofit services
 * come from create, which normalizes the base URL and attaches a Bearer-auth client. Connection
 * tests probe the models endpoint with a client whose key header depends on the host, and model
 * discovery is handed to UniversalModelDiscovery. Image analysis builds one canonical chat body,
 * gets candidate protocol families from VisionProtocolFallback, compiles each one through
 * ChatProtocolAdapter, sends it with one network retry and reads text from either response shape.
 * Blocking work runs on Dispatchers.IO, and the functions that return pairs catch exceptions and
 * report them as failures instead of throwing.
 */
package com.calsatec.data

import android.util.Log
import com.calsatec.model.ApiConfig
import com.calsatec.model.CapabilityProvider
import com.calsatec.model.ModelCapability
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Counts the first try, so a value of 2 allows exactly one retry.
     */
    private const val VISION_NETWORK_MAX_ATTEMPTS = 2
    private const val VISION_NETWORK_RETRY_DELAY_MS = 800L

    fun normalizeUrl(raw: String): String {
        val clean = raw.trim().trimEnd('/')
        val base = "$clean/"
        Log.d("CalsaTec-API", "baseUrl normalized")
        return base
    }

    fun buildOkHttpClient(apiKey: String): OkHttpClient {
        // BASIC level logs only the request line and the response code and size, so the key added
        // by the next interceptor does not reach this log.
        val logging = HttpLoggingInterceptor { msg -> Log.d("CalsaTec-HTTP", msg) }.apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        return OkHttpClient.Builder()
            .addInterceptor(logging)
            .addInterceptor(object : okhttp3.Interceptor {
                override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
                    // addHeader appends rather than replaces, so a request that already carries
                    // these headers ends up sending them twice.
                    val request = chain.request().newBuilder()
                        .addHeader("Authorization", "Bearer $apiKey")
                        .addHeader("Content-Type", "application/json")
                        .build()
                    Log.d("CalsaTec-API", "-> ${request.method} ${request.url}")
                    val response = chain.proceed(request)
                    Log.d("CalsaTec-API", "<- ${response.code} ${request.url}")
                    return response
                }
            })
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun create(baseUrl: String, apiKey: String): ApiService {
        val url = normalizeUrl(baseUrl)
        // Every call builds a new client and Retrofit instance, and nothing is cached between
        // calls.
        val client = buildOkHttpClient(apiKey)
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(ApiService::class.java)
    }

    private suspend fun probeModels(baseUrl: String, apiKey: String): Triple<Boolean, String, List<String>> =
        withContext(Dispatchers.IO) {
            try {
                val url = "${normalizeUrl(baseUrl)}models"
                Log.d("CalsaTec-API", "probeModels url: $url")
                // Uses the host-aware client rather than buildOkHttpClient, so providers that
                // expect a non-Bearer key header can still pass the probe.
                val probeClient = buildProtocolAwareClient(apiKey, baseUrl)
                val response = probeClient.newCall(
                    Request.Builder().url(url).get().build()
                ).execute()
                val body = response.body?.string().orEmpty()
                Log.d("CalsaTec-API", "probeModels response ${response.code}, bytes=${body.length}")
                if (response.isSuccessful) {
                    // A 2xx body that is not a JSON object throws here, and the catch below turns
                    // it into a failure carrying the parse error message.
                    val json = JSONObject(body)
                    val data = json.optJSONArray("data")
                    val models = mutableListOf<String>()
                    if (data != null) {
                        for (i in 0 until data.length()) {
                            val id = data.optJSONObject(i)?.optString("id")
                            // Entries with no id or a blank id are skipped. A success with no
                            // "data" array still counts as connected, with an empty list.
                            if (!id.isNullOrBlank()) models.add(id)
                        }
                    }
                    Triple(true, "连接成功", models)
                } else {
                    // Includes only the first 120 characters of the error body, to keep the
                    // message short enough to show.
                    Triple(false, "HTTP ${response.code}: ${body.take(120)}", emptyList())
                }
            } catch (e: Exception) {
                Log.e("CalsaTec-API", "probeModels error", e)
                Triple(false, e.message ?: "网络异常", emptyList())
            }
        }

    suspend fun fetchAllModels(
        baseUrl: String,
        apiKey: String,
        modelType: String? = null,
        manualCategories: Map<String, String> = emptyMap(),
        onProgress: (ModelDiscoveryProgress) -> Unit = {}
    ): ModelDiscoveryResult {
        // A thin pass-through, so progress callbacks and the result shape are defined entirely by
        // UniversalModelDiscovery.
        return UniversalModelDiscovery.fetchAll(
            baseUrl,
            apiKey,
            modelType,
            manualCategories,
            onProgress
        )
    }

    suspend fun fetchModels(baseUrl: String, apiKey: String): Pair<Boolean, Any> {
        val result = fetchAllModels(baseUrl, apiKey)
        return if (result.success) {
            // The second element is untyped: it holds the model list on success and the error
            // value on failure, so callers must check the flag before casting.
            Pair(true, result.models)
        } else {
            Pair(false, result.error)
        }
    }

    suspend fun testConnection(
        baseUrl: String,
        apiKey: String,
        model: String,
        protocol: String = "chat"
    ): String {
        // Success depends only on the models probe, and no request is sent to the named model. The
        // protocol only fills the message, and a blank value is shown as a fixed fallback label.
        val (ok, msg) = probeModels(baseUrl, apiKey)
        return if (ok) "OK: 连接成功（${protocol.ifBlank { "自动" }} 协议）" else "FAIL: $msg"
    }

    // Picks the auth header style expected by the provider behind the host.
    internal fun buildProtocolAwareClient(apiKey: String, baseUrl: String): OkHttpClient {
        // If the base URL cannot be parsed the host is empty, which matches no case and falls
        // through to Bearer. Matching uses contains, so subdomains of each listed domain also
        // match.
        val host = baseUrl.toHttpUrlOrNull()?.host?.lowercase().orEmpty()
        return OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val req = chain.request().newBuilder().addHeader("Content-Type", "application/json")
                    when {
                        // The branches are checked in order and only the first match adds a key
                        // header, so each request gets exactly one auth scheme.
                        host.contains("googleapis.com") -> req.addHeader("x-goog-api-key", apiKey)
                        host.contains("anthropic.com") -> {
                            req.addHeader("x-api-key", apiKey)
                            req.addHeader("anthropic-version", "2023-06-01")
                        }
                        host.contains("openai.azure.com") -> req.addHeader("api-key", apiKey)
                        else -> req.addHeader("Authorization", "Bearer $apiKey")
                    }
                    return chain.proceed(req.build())
                }
            })
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    suspend fun analyzeImageWithVision(
        baseUrl: String,
        apiKey: String,
        model: String,
        imageBase64: String,
        mimeType: String,
        userPrompt: String,
        configuredProtocol: String = "chat",
        capability: ModelCapability? = null,
        provider: CapabilityProvider? = null
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            // A blank or whitespace-only prompt is replaced with a fixed instruction that asks for
            // a detailed text-to-image prompt.
            val instruction = userPrompt.trim().ifBlank {
                "请详细描述这张图片的画面内容、主体、风格、色调、构图、光线、材质等要素，生成一段可直接用于AI文生图的详细提示词（中文），不要输出多余的解释文字。"
            }
            // Embeds the image inline as a data URL. For example, a mimeType of "image/png" gives
            // "data:image/png;base64,<payload>".
            val dataUrl = "data:$mimeType;base64,$imageBase64"
            // The canonical body uses the chat messages layout, with the image part placed before
            // the text part. ChatProtocolAdapter rewrites it per family, so this shape is only the
            // input to compile.
            val body = JSONObject().apply {
                put("model", model)
                put("messages", JSONArray().apply {
                    put(JSONObject().apply {
                        put("role", "user")
                        put("content", JSONArray().apply {
                            put(JSONObject().apply {
                                put("type", "image_url")
                                put("image_url", JSONObject().put("url", dataUrl))
                            })
                            put(JSONObject().apply {
                                put("type", "text")
                                put("text", instruction)
                            })
                        })
                    })
                })
            }

            val candidates = VisionProtocolFallback.candidateFamilies(
                configuredProtocol,
                capability,
                provider,
                model
            )
            // One client is shared by every family attempt, and it carries no auth interceptor
            // because each compiled request supplies its own headers.
            val client = buildVisionHttpClient()

            VisionProtocolFallback.execute(candidates) { family ->
                val compiled = ChatProtocolAdapter.compile(
                    baseUrl = baseUrl,
                    apiKey = apiKey,
                    configuredProtocol = configuredProtocol,
                    capability = capability,
                    provider = provider,
                    canonicalBodyJson = body.toString(),
                    reasoningLevel = "default",
                    forcedFamily = family
                )
                val payloadJson = compiled.bodyJson
                // Some protocol rewrites can drop the image. This case-insensitive substring check
                // looks for any of four image markers, and if none is present the attempt is
                // rejected locally with a 422 before any network call.
                val hasImage = payloadJson.contains("image_url", true) ||
                    payloadJson.contains("input_image", true) ||
                    payloadJson.contains("inline_data", true) ||
                    payloadJson.contains("\"type\":\"image\"", true)
                Log.d(
                    "CalsaTec-API",
                    "vision payload: family=${compiled.family} model=$model imagePresent=$hasImage mime=$mimeType base64Chars=${imageBase64.length}"
                )
                if (!hasImage) {
                    return@execute VisionProtocolAttempt(
                        httpCode = 422,
                        failureMessage = "图片字段未写入请求（协议 ${compiled.family} 不接受当前图片格式）"
                    )
                }
                val req = okhttp3.Request.Builder()
                    .url(compiled.endpoint)
                    .post(payloadJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
                // header replaces any existing value, so headers from the adapter override nothing
                // added earlier on this builder.
                compiled.headers.forEach { (k, v) -> req.header(k, v) }
                val response = executeVisionRequestWithRetry(client, req.build(), compiled.family)
                val raw = response.body?.string().orEmpty()
                Log.d(
                    "CalsaTec-API",
                    "analyzeImageWithVision ${response.code}: family=${compiled.family} endpoint=${compiled.endpoint} bodyBytes=${payloadJson.toByteArray(Charsets.UTF_8).size}"
                )
                when {
                    response.isSuccessful -> {
                        // A response that cannot be normalized becomes null instead of failing the
                        // attempt, which lets the legacy parser below try the raw body.
                        val normalized = runCatching {
                            ChatProtocolAdapter.normalizeResponse(raw, compiled.family)
                        }.getOrNull()
                        // Blank normalized text also falls back, so the legacy path reads
                        // choices[0].message.content from the raw body.
                        val text = normalized?.let { extractNormalizedText(it) }?.takeIf { it.isNotBlank() }
                            ?: extractLegacyVisionText(raw)
                        // Content may be empty even on HTTP success, and a failure message is
                        // passed alongside it for that case.
                        VisionProtocolAttempt(
                            httpCode = response.code,
                            content = text.orEmpty(),
                            failureMessage = "未解析到反推结果"
                        )
                    }
                    else ->
                        VisionProtocolAttempt(
                            httpCode = response.code,
                            failureMessage = ImageReverseFailure.fromHttp(response.code, raw)
                        )
                }
            }
        } catch (e: Exception) {
            Log.e("CalsaTec-API", "analyzeImageWithVision error", e)
            // Exceptions from the retry helper, a rethrown interruption included, end up here and
            // become a failure pair.
            Pair(false, ImageReverseFailure.fromException(e))
        }
    }

    // Retries once after a short pause when the failure looks like a transient network error.
    internal fun executeVisionRequestWithRetry(
        client: OkHttpClient,
        request: okhttp3.Request,
        family: ChatProtocolFamily
    ): okhttp3.Response {
        repeat(VISION_NETWORK_MAX_ATTEMPTS) { attempt ->
            try {
                // A non-2xx response is returned without retry, because only thrown exceptions
                // reach the retry logic.
                return client.newCall(request).execute()
            } catch (e: Exception) {
                // On attempt index 0, a transient error gives 0+1<2, so it retries. On index 1 the
                // check fails and the exception is rethrown. A non-transient error is rethrown on
                // the first attempt.
                val shouldRetry = attempt + 1 < VISION_NETWORK_MAX_ATTEMPTS &&
                    ImageReverseFailure.isTransientNetworkError(e)
                Log.w(
                    "CalsaTec-API",
                    "vision network failure: family=$family attempt=${attempt + 1}/$VISION_NETWORK_MAX_ATTEMPTS exception=${e.javaClass.simpleName} willRetry=$shouldRetry"
                )
                if (!shouldRetry) {
                    throw e
                }
                try {
                    // Blocks the calling thread rather than suspending. The caller already runs on
                    // Dispatchers.IO.
                    Thread.sleep(VISION_NETWORK_RETRY_DELAY_MS)
                } catch (interruption: InterruptedException) {
                    // Restores the interrupt flag before rethrowing, so code higher up can still
                    // see the thread was interrupted.
                    Thread.currentThread().interrupt()
                    throw interruption
                }
            }
        }
        // The final attempt always either returns or throws, so the loop cannot finish normally.
        error("Unreachable vision retry state")
    }

    internal fun buildVisionHttpClient(): OkHttpClient {
        // Longer read and write timeouts than the other clients allow for large base64 uploads and
        // slow model replies. The 150-second call timeout limits each single execute, so two
        // attempts can take longer in total.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .callTimeout(150, TimeUnit.SECONDS)
            .build()
    }

    internal fun extractNormalizedText(json: String): String {
        val obj = JSONObject(json)
        // A missing "content" key gives an empty string, which the caller treats as blank and
        // answers with the legacy parser.
        val content = obj.opt("content") ?: return ""
        return when (content) {
            is String -> content
            is JSONArray -> buildString {
                for (j in 0 until content.length()) {
                    content.optJSONObject(j)?.optString("text")
                        ?.takeIf { it.isNotBlank() }?.let {
                            if (isNotEmpty()) append('\n')
                            append(it)
                        }
                }
            }
            else -> ""
        }
    }

    internal fun extractLegacyVisionText(body: String): String {
        // Unlike the normalized path, invalid JSON here returns an empty string instead of
        // throwing.
        val obj = runCatching { JSONObject(body) }.getOrNull() ?: return ""
        return obj.optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.optString("content")
            .orEmpty()
    }

    suspend fun generateImageDirect(
        baseUrl: String,
        apiKey: String,
        model: String,
        prompt: String,
        size: String
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val url = "${normalizeUrl(baseUrl)}images/generations"
            // Uses the Bearer client, so this request always authenticates with a Bearer header
            // whatever the host.
            val client = buildOkHttpClient(apiKey)
            val body = JSONObject().apply {
                put("model", model)
                put("prompt", prompt)
                put("size", size)
                // Asks for a URL rather than inline image data, because only data[0].url is read
                // below.
                put("response_format", "url")
                put("watermark", false)
            }
            val response = client.newCall(
                okhttp3.Request.Builder()
                    .url(url)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
            ).execute()
            val rawResponse = response.body?.string().orEmpty()
            // Logs at most 300 characters of the body, and failure messages carry at most 150.
            Log.d("CalsaTec-API", "generateImageDirect ${response.code}: ${rawResponse.take(300)}")
            if (response.isSuccessful) {
                val json = JSONObject(rawResponse)
                val data = json.optJSONArray("data")
                val imageUrl = data?.optJSONObject(0)?.optString("url")
                // HTTP success with a missing or blank first URL is still reported as a failure,
                // with a fixed message and part of the body.
                if (!imageUrl.isNullOrBlank()) Pair(true, imageUrl)
                else Pair(false, "未返回图片地址：${rawResponse.take(150)}")
            } else {
                Pair(false, "HTTP ${response.code}: ${rawResponse.take(150)}")
            }
        } catch (e: Exception) {
            Log.e("CalsaTec-API", "generateImageDirect error", e)
            Pair(false, e.message ?: "网络异常")
        }
    }

    /**
     * Both getters build an identical new service from the config's base URL and key, and neither
     * caches it.
     */
    fun getImageGenService(config: ApiConfig): ApiService = create(config.baseUrl, config.apiKey)

    fun getChatService(config: ApiConfig): ApiService = create(config.baseUrl, config.apiKey)
}
