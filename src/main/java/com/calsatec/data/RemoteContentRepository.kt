/*
 * Keeps a bundle of remote content items cached in shared preferences and answers questions about
 * it: the newest announcement or item of a type, a short-drama switch and a billing display mode.
 * cachedBundle reads the cache and falls back to a built-in bundle when it is missing, cannot be
 * parsed or fails isValid. Each read also passes the bundle's billing mode to BillingDisplay.
 * refresh fetches over HTTPS with an ETag, then stores the result and applies its billing mode
 * again, while testConnectivity runs the same fetch without storing. get hands out one shared
 * instance.
 */
package com.calsatec.data

import android.content.Context
import com.google.gson.Gson
import com.calsatec.model.RemoteContentBundle
import com.calsatec.model.RemoteContentItem
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class RemoteContentRepository private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("calsatec_remote_content", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    fun cachedBundle(): RemoteContentBundle {
        val raw = prefs.getString(KEY_CACHE, null)
        // runCatching turns a parse exception into null, so a corrupt cache falls back to the
        // built-in bundle just like a missing or invalid one.
        val bundle = raw?.runCatching { gson.fromJson(this, RemoteContentBundle::class.java) }?.getOrNull()
            ?.takeIf(::isValid)
            ?: builtinBundle()
        // This runs on every call, including the default-argument calls in the query methods, so
        // the billing mode follows the bundle read last.
        applyBilling(bundle)
        return bundle
    }

    fun latestAnnouncement(bundle: RemoteContentBundle = cachedBundle()): RemoteContentItem? {
        return latestContent("announcement", bundle)
    }

    /**
     * A maximumVersionCode of zero or less means no limit. The highest priority wins and updatedAt
     * breaks ties, so priority 2 with updatedAt 1 beats priority 1 with updatedAt 9. The result is
     * null when nothing matches.
     */
    fun latestContent(type: String, bundle: RemoteContentBundle = cachedBundle()): RemoteContentItem? {
        // 176 is the version code of this build
        return bundle.items.filter {
            it.enabled &&
                it.type.equals(type, ignoreCase = true) &&
                (it.maximumVersionCode <= 0 || 176 <= it.maximumVersionCode)
        }.maxWithOrNull(compareBy<RemoteContentItem> { it.priority }.thenBy { it.updatedAt })
    }

    /**
     * The first enabled config item whose body parses as a JSON object decides. A missing key, no
     * such item or only unparsable bodies all give true.
     */
    fun isShortDramaEnabled(bundle: RemoteContentBundle = cachedBundle()): Boolean {
        return bundle.items
            .filter { it.enabled && it.type.equals("config", ignoreCase = true) }
            .asSequence()
            .mapNotNull { item ->
                runCatching { JSONObject(item.body).optBoolean("shortDramaEnabled", true) }.getOrNull()
            }
            .firstOrNull() ?: true
    }

    /** With store false the address is only tried: no ETag is sent and nothing is cached or applied. */
    suspend fun refresh(configuredUrl: String, store: Boolean = true): RemoteContentRefreshResult = withContext(Dispatchers.IO) {
        // This is read before any check so that every failure result can return the bundle in use.
        val current = cachedBundle()
        val url = resolveContentUrl(configuredUrl)
        if (url.isBlank()) {
            return@withContext RemoteContentRefreshResult(false, current, "未配置远程内容地址")
        }
        if (!url.startsWith("https://", ignoreCase = true)) {
            return@withContext RemoteContentRefreshResult(false, current, "远程内容仅允许使用 HTTPS 地址")
        }
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .apply { if (store) prefs.getString(KEY_ETAG, null)?.let { header("If-None-Match", it) } }
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.code == 304) {
                    return@withContext RemoteContentRefreshResult(true, current, "内容未更新")
                }
                if (!response.isSuccessful) {
                    return@withContext RemoteContentRefreshResult(false, current, "内容获取失败 HTTP ${response.code}")
                }
                // Gson gives null for an empty body, so the !! throws and the catch below reports
                // it as a network failure.
                val bundle = gson.fromJson(response.body?.string().orEmpty(), RemoteContentBundle::class.java)!!
                if (!isValid(bundle)) {
                    return@withContext RemoteContentRefreshResult(false, current, "远程内容格式无效，已使用本地缓存")
                }
                if (!store) return@withContext RemoteContentRefreshResult(true, bundle, "内容已更新")
                prefs.edit()
                    .putString(KEY_CACHE, gson.toJson(bundle))
                    .apply { response.header("ETag")?.let { putString(KEY_ETAG, it) } }
                    .apply()
                applyBilling(bundle)
                RemoteContentRefreshResult(true, bundle, "内容已更新")
            }
        } catch (_: Throwable) {
            RemoteContentRefreshResult(false, current, "网络异常，已使用本地缓存")
        }
    }

    /**
     * Tests a typed address without saving it: ok when its content loads, with the trimmed
     * address and the kind it was recognised as, otherwise the refresh message.
     */
    suspend fun testConnectivity(configuredUrl: String): RemoteContentConnectivity {
        val result = refresh(configuredUrl, store = false)
        // The trimming matches resolveContentUrl, so the address and kind reported are the ones
        // that were fetched.
        val normalized = configuredUrl.trim().trimEnd('/')
        val type = if (normalized.endsWith(".json", ignoreCase = true)) "JSON" else "服务器"
        return RemoteContentConnectivity(result.success, normalized, type, result.message.takeUnless { result.success })
    }

    data class RemoteContentConnectivity(val ok: Boolean, val normalizedUrl: String, val detectedType: String?, val errorMessage: String?)

    private fun applyBilling(bundle: RemoteContentBundle) {
        /**
         * Only items whose type is exactly "config" count here. optString gives an empty string
         * for a missing key, which is not an accepted mode, so the search moves on. With no
         * accepted value the mode is "credits".
         */
        val mode = bundle.items
            .asSequence()
            .filter { it.enabled && it.type == "config" }
            .mapNotNull { item ->
                runCatching { JSONObject(item.body).optString("billingDisplayMode") }.getOrNull()
            }
            .firstOrNull { it in setOf("credits", "cny") } ?: "credits"
        BillingDisplay.configure(mode)
    }

    private fun resolveContentUrl(configuredUrl: String): String {
        // Surrounding spaces and trailing slashes are removed. A value ending in .json, in any
        // case, is used as is, and any other value gets the latest-content API path appended.
        val value = configuredUrl.trim().trimEnd('/')
        if (value.isBlank()) return ""
        if (value.endsWith(".json", ignoreCase = true)) return value
        return "$value/api/v1/content/latest?appId=com.calsatec"
    }

    private fun isValid(bundle: RemoteContentBundle): Boolean {
        // An empty item list still passes.
        return bundle.schemaVersion == 1 &&
            bundle.appId.isNotBlank() &&
            bundle.items.all { it.id.isNotBlank() && it.type.isNotBlank() }
    }

    private fun builtinBundle(): RemoteContentBundle {
        val updatedAt = 1785772800000L
        return RemoteContentBundle(
            revision = "builtin-2026-08-04",
            updatedAt = updatedAt,
            items = listOf(
                RemoteContentItem(
                    id = "builtin-announcement",
                    title = "应用公告",
                    body = "欢迎使用绘语AI！\n\n当前版本已整合智能对话、图片生成与反推、视频生成、动作迁移、音频处理和AI短剧制作能力。使用前请先配置对应云端服务与模型，模型能力、费用和内容规则以云端服务说明为准。",
                    version = "2026-08-04",
                    displayPolicy = "MANUAL",
                    updatedAt = updatedAt
                )
            )
        )
    }

    companion object {
        private const val KEY_CACHE = "remote_content_cache"
        private const val KEY_ETAG = "remote_content_etag"
        @Volatile private var instance: RemoteContentRepository? = null

        /**
         * This is double-checked locking on the volatile field. The application context is kept,
         * and the first caller's context is the one used.
         */
        fun get(context: Context): RemoteContentRepository = instance ?: synchronized(this) {
            instance ?: RemoteContentRepository(context.applicationContext).also { instance = it }
        }
    }
}
