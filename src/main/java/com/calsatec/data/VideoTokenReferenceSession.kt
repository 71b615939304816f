/*
 * Turns image URIs into reference ids for video requests. The ids come either from a manually
 * imported index or from uploading the images through VideoTokenReferenceDownloader. prepare
 * checks the token, reinstalls the sync schedule and then branches on the mode. Only the API path
 * reaches readReferences, which keeps an in-memory id cache keyed by URI and content hash; that
 * cache is shared by all callers of this instance, guarded by a mutex, and pruned by TTL before
 * each lookup.
 */
package com.calsatec.data

import android.content.Context
import android.net.Uri
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VideoTokenReferenceSession(private val context: Context) {
    private data class Entry(val id: String, val createdAt: Long)

    /**
     * The mutex is held through the lookup and the upload, so concurrent prepare calls run one at
     * a time and a later caller sees ids the earlier one just cached.
     */
    private val mutex = Mutex()
    private val cached = LinkedHashMap<String, Entry>()

    suspend fun prepare(
        preferences: PreferencesManager,
        uris: List<Uri>
    ): List<String> = withContext(Dispatchers.IO) {
        /**
         * This returns before any preference is read, so an empty request never fails on a missing
         * token.
         */
        if (uris.isEmpty()) return@withContext emptyList()
        val token = preferences.readVideoTokenReferenceToken()
        if (token.isBlank()) throw IllegalStateException("视频参考图已开启，但未设置引用图 Token")
        val mode = preferences.readVideoTokenReferenceMode().ifBlank {
            VideoTokenReferenceAutoSync.MODE_API_EVERY_REQUEST
        }
        VideoTokenReferenceAutoSync.install(
            preferences = preferences,
            intervalMinutes = preferences.readVideoTokenReferenceSyncIntervalMinutes(),
            mode = mode
        )
        return@withContext when (mode) {
            // Manual mode returns the whole imported index rather than one id per URI, so its
            // length need not match uris.
            VideoTokenReferenceAutoSync.MODE_MANUAL -> VideoTokenReferenceManualImporter.readAll(context)
            VideoTokenReferenceAutoSync.MODE_TIMED -> {
                val index = VideoTokenReferenceManualImporter.readAll(context)
                // Timed mode uploads live only when the imported index is empty.
                if (index.isNotEmpty()) index else readReferences(token, preferences, uris)
            }
            VideoTokenReferenceAutoSync.MODE_API_EVERY_REQUEST -> readReferences(token, preferences, uris)
            else -> throw IllegalStateException("未知参考图地址库模式：$mode")
        }
    }

    private suspend fun readReferences(
        token: String,
        preferences: PreferencesManager,
        uris: List<Uri>
    ): List<String> {
        mutex.withLock {
            // The TTL is stored in seconds. For example, 600 gives 600000 ms, so an entry created
            // 700000 ms ago falls before the cutoff and is removed.
            val ttl = preferences.readVideoTokenReferenceCacheTtlSeconds().toLong() * 1000L
            val now = System.currentTimeMillis()
            val cutoff = now - ttl
            cached.entries.removeAll { it.value.createdAt < cutoff }
            val results = MutableList(uris.size) { index ->
                cachedIdFor(uris[index])?.let { return@MutableList it }
                null
            }
            val missing = uris.mapIndexedNotNull { index, uri ->
                if (results[index] == null) index to uri else null
            }
            // Each missing image is read a second time here and paired with its position in uris,
            // so its id goes back to the right slot.
            val requests = missing.map { it.first to VideoTokenReferenceImage(it.second.readImageBytes(context)) }
            if (requests.isNotEmpty()) {
                val ids = VideoTokenReferenceDownloader.importImages(
                    suffix = token,
                    vipAuth = preferences.readVideoTokenReferenceVipAuth(),
                    cookieToken = preferences.readVideoTokenReferenceCookieToken(),
                    mCookies = preferences.readVideoTokenReferenceMCookies(),
                    images = requests.map { it.second }
                )
                // Ids are matched to requests by position, so the downloader must return one id
                // per image in request order; a shorter list throws IndexOutOfBoundsException.
                requests.forEachIndexed { offset, request ->
                    val index = request.first
                    val id = ids[offset]
                    results[index] = id
                    cached[cacheKey(uris[index], request.second.bytes)] = Entry(id, System.currentTimeMillis())
                }
            }
            // By now every slot is filled from the cache or the upload; a remaining null would
            // throw IllegalArgumentException.
            return results.requireNoNulls()
        }
    }

    private fun cachedIdFor(uri: Uri): String? {
        val bytes = uri.readImageBytes(context)
        val entry = cached[cacheKey(uri, bytes)] ?: return null
        return entry.id
    }

    private fun Uri.readImageBytes(context: Context): ByteArray {
        // use closes the stream; a URI that cannot be opened yields an empty array, which is still
        // hashed into a key.
        context.contentResolver.openInputStream(this).use { input ->
            return input?.extractCompressedImageForUpload() ?: ByteArray(0)
        }
    }

    // Keyed by the URI plus a hash of its content, so a changed image is uploaded again.
    private fun cacheKey(uri: Uri, bytes: ByteArray): String = uri.toString() + ":" + sha256(bytes)

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }
}
