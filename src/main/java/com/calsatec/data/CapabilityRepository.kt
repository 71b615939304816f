/*
 * Keeps a capability manifest that combines one bundled in a raw resource with a JSON copy
 * downloaded over HTTPS and stored in private shared preferences. load starts from the bundled
 * manifest and overlays the stored active copy. If that copy fails validation, load promotes the
 * stored previous copy instead. refresh validates and installs a download and moves the old copy
 * to the previous slot, and rollback swaps the two slots. The preferences also hold each slot's
 * version and source label plus an ETag, and callers go back through load, so the merge is redone
 * on each read.
 */
package com.calsatec.data

import android.content.Context
import com.google.gson.GsonBuilder
import com.calsatec.R
import com.calsatec.model.CapabilityManifest
import com.calsatec.model.CapabilityProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The constructor is private, so instances come only from get, which shares one per process.
 */
class CapabilityRepository private constructor(private val context: Context) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns the bundled manifest merged with the first stored copy that passes parseValid, or
     * the bundled manifest alone when neither slot is valid.
     */
    fun load(): CapabilityManifest {
        val builtin = readBuiltin()
        prefs.getString(KEY_ACTIVE, null)?.let { parseValid(it) }?.let { active ->
            return mergeManifests(builtin, active)
        }
        // Reached when the active slot is missing or invalid.
        prefs.getString(KEY_PREVIOUS, null)?.let { previous ->
            parseValid(previous)?.let {
                // Promotes the previous JSON into the active slot so later loads find it directly.
                // Its saved source label comes along, with a default label when none was saved.
                prefs.edit()
                    .putString(KEY_ACTIVE, previous)
                    .remove(KEY_PREVIOUS)
                    .putInt(KEY_VERSION, it.version)
                    .putString(KEY_SOURCE, prefs.getString(KEY_PREVIOUS_SOURCE, "最近有效能力库"))
                    .apply()
                return mergeManifests(builtin, it)
            }
        }
        return builtin
    }

    /**
     * Runs on the IO dispatcher. Every early return or failure hands back the currently loaded
     * manifest, and only a successful install reports the remote manifest and passes false as the
     * third argument.
     */
    suspend fun refresh(url: String, force: Boolean = false): CapabilityRefreshResult = withContext(Dispatchers.IO) {
        // current is already merged, so its version is the larger of the bundled and stored
        // versions.
        val current = load()
        val target = url.trim()
        if (target.isBlank()) return@withContext CapabilityRefreshResult(false, current, true, message = "能力库地址为空")
        if (!target.startsWith("https://", ignoreCase = true)) {
            return@withContext CapabilityRefreshResult(false, current, true, message = "能力库仅允许使用 HTTPS 地址")
        }
        val request = Request.Builder()
            .url(target)
            .get()
            .header("Accept", "application/json")
            .apply { if (!force) prefs.getString(KEY_ETAG, null)?.let { header("If-None-Match", it) } }
            .build()
        return@withContext try {
            client.newCall(request).execute().use { response ->
                if (response.code == 304) return@withContext CapabilityRefreshResult(true, current, true, message = "能力库未更新")
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) return@withContext CapabilityRefreshResult(false, current, true, message = "能力库下载失败 HTTP ${response.code}")
                val remote = parseValid(body)
                    ?: return@withContext CapabilityRefreshResult(false, current, true, message = "能力库格式或完整性校验失败，已保留当前版本")
                // With bundled v3 and stored v5, current.version is 5, so a remote v4 is rejected
                // while v5 or higher is installed.
                if (remote.version < current.version) {
                    return@withContext CapabilityRefreshResult(false, current, true, message = "远程能力库版本较旧，未覆盖当前版本")
                }
                val editor = prefs.edit()
                // The old copy is backed up only if one exists. Without one, any earlier previous
                // slot is left as it was.
                prefs.getString(KEY_ACTIVE, null)?.takeIf { it.isNotBlank() }?.let {
                    editor.putString(KEY_PREVIOUS, it)
                    editor.putInt(KEY_PREVIOUS_VERSION, current.version)
                    editor.putString(KEY_PREVIOUS_SOURCE, activeSource())
                }
                // The raw downloaded body is stored, not the merged result, so load can re-merge
                // it against the bundled manifest.
                editor.putString(KEY_ACTIVE, body)
                    .putInt(KEY_VERSION, remote.version)
                    .putString(KEY_SOURCE, ONLINE_SOURCE)
                    .apply { response.header("ETag")?.let { putString(KEY_ETAG, it) } }
                    .apply()
                CapabilityRefreshResult(true, remote, false, message = "能力库已更新到 v${remote.version}")
            }
        } catch (e: Exception) {
            CapabilityRefreshResult(false, current, true, message = "能力库更新失败：${e.message ?: "网络异常"}")
        }
    }

    /**
     * Swaps the active and previous slots and returns the unmerged previous manifest. With no
     * valid previous copy, it changes nothing and returns load().
     */
    fun rollback(): CapabilityManifest {
        val previous = prefs.getString(KEY_PREVIOUS, null) ?: return load()
        val manifest = parseValid(previous) ?: return load()
        val current = prefs.getString(KEY_ACTIVE, null)
        // This is the merged version, so it can be the bundled version rather than the stored one.
        val currentVersion = load().version
        val previousVersion = prefs.getInt(KEY_PREVIOUS_VERSION, manifest.version)
        val previousSource = prefs.getString(KEY_PREVIOUS_SOURCE, "内置能力库").orEmpty()
        prefs.edit().apply {
            putString(KEY_ACTIVE, previous)
            if (!current.isNullOrBlank()) putString(KEY_PREVIOUS, current) else remove(KEY_PREVIOUS)
            putInt(KEY_VERSION, previousVersion)
            putString(KEY_SOURCE, previousSource)
            putInt(KEY_PREVIOUS_VERSION, currentVersion)
            // Prefs are not yet changed here, so activeSource returns the label of the copy being
            // moved to the previous slot.
            putString(KEY_PREVIOUS_SOURCE, activeSource())
        }.apply()
        return manifest
    }

    fun activeVersion(): Int = load().version

    fun activeSchemaVersion(): Int = load().schemaVersion

    fun activeSource(): String = prefs.getString(KEY_SOURCE, "内置能力库").orEmpty()

    suspend fun refreshConfigured(force: Boolean = false): CapabilityRefreshResult {
        return refresh("${"https://service.example".trim().trimEnd('/')}/api/v1/capabilities/video/latest", force)
    }

    private fun parseValid(json: String): CapabilityManifest? {
        return CapabilityManifestIntegrity.parse(json)
    }

    private fun readBuiltin(): CapabilityManifest = runCatching {
        context.resources.openRawResource(R.raw.video_capabilities).bufferedReader().use {
            gson.fromJson(it, CapabilityManifest::class.java)
        }
    }.getOrDefault(CapabilityManifest())

    /**
     * Providers match by id, ignoring case. Bundled providers keep their order, with matched ones
     * merged, and remote-only providers are appended. For example, bundled [A, B] with remote [b,
     * C] gives [A, merged B, C].
     */
    private fun mergeManifests(builtin: CapabilityManifest, remote: CapabilityManifest): CapabilityManifest {
        val remoteProviders = remote.providers.associateBy { it.id.lowercase() }
        val mergedProviders = builtin.providers.map { localProvider ->
            remoteProviders[localProvider.id.lowercase()]?.let { remoteProvider -> mergeProvider(localProvider, remoteProvider) } ?: localProvider
        }.toMutableList()
        remote.providers.filterNotTo(mergedProviders) { remoteProvider ->
            mergedProviders.any { it.id.equals(remoteProvider.id, true) }
        }
        // Other manifest fields come from the remote copy, while both version numbers take the
        // larger of the two sides.
        return remote.copy(
            schemaVersion = maxOf(builtin.schemaVersion, remote.schemaVersion),
            version = maxOf(builtin.version, remote.version),
            providers = mergedProviders
        )
    }

    private fun mergeProvider(localProvider: CapabilityProvider, remoteProvider: CapabilityProvider): CapabilityProvider {
        // Models match on the lowercased category and id together, so the same id under two
        // categories counts as two different models.
        val remoteModels = remoteProvider.models.associateBy { "${it.category.lowercase()}|${it.id.lowercase()}" }
        val mergedModels = localProvider.models.map { local ->
            remoteModels["${local.category.lowercase()}|${local.id.lowercase()}"] ?: local
        }.toMutableList()
        remoteProvider.models.filterNotTo(mergedModels) { remote ->
            mergedModels.any { it.category.equals(remote.category, true) && it.id.equals(remote.id, true) }
        }
        // Remote provider fields win, except a blank name or empty pattern and protocol lists,
        // which fall back to the bundled provider's values.
        return remoteProvider.copy(
            name = remoteProvider.name.ifBlank { localProvider.name },
            baseUrlPatterns = remoteProvider.baseUrlPatterns.ifEmpty { localProvider.baseUrlPatterns },
            protocols = remoteProvider.protocols.ifEmpty { localProvider.protocols },
            models = mergedModels
        )
    }

    companion object {
        private const val PREFS = "calsatec_capability_manifest"
        private const val KEY_ACTIVE = "active"
        private const val KEY_PREVIOUS = "previous"
        private const val KEY_PREVIOUS_VERSION = "previous_version"
        private const val KEY_VERSION = "version"
        private const val KEY_ETAG = "etag"
        private const val KEY_SOURCE = "source"
        private const val KEY_PREVIOUS_SOURCE = "previous_source"
        private const val ONLINE_SOURCE = "在线能力库"
        @Volatile private var instance: CapabilityRepository? = null
        /**
         * Uses double-checked locking on the volatile field. The application context is kept, so
         * the singleton holds no Activity.
         */
        fun get(context: Context): CapabilityRepository = instance ?: synchronized(this) {
            instance ?: CapabilityRepository(context.applicationContext).also { instance = it }
        }
    }
}
