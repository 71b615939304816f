/*
 * Keeps a per-account library of assets in app-private storage: a JSON index lists categories,
 * asset records and remote ids awaiting deletion, and the copied files sit in a sibling files
 * folder. Every change reads the whole index with load, builds a modified AssetLibraryData copy
 * and writes it back with save. Most changes then enqueue AssetLibrarySyncWorker. Each record's
 * syncState is set according to whether it already has a remoteId. The folder is recomputed from
 * the current session on every call, so signing in as another user switches to a different index
 * and file set.
 */
package com.calsatec.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AssetLibraryStore {

    /**
     * Turns the signed-in user id into a folder name by replacing every character other than
     * letters, digits, dot, underscore and hyphen with an underscore, so "a b/c" becomes "a_b_c".
     * A missing session, missing user or blank id gives "anonymous".
     */
    private fun accountKey(context: Context): String {
        return PreferencesManager(context).appAccountSession?.user?.id
            ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
            ?.takeIf { it.isNotBlank() }
            ?: "anonymous"
    }

    /**
     * Returns asset_library/<account>/library.json under filesDir. The migration copy never
     * overwrites and its failure is swallowed, so a failed copy just means load finds no file and
     * returns an empty library.
     */
    private fun libraryFile(context: Context): File {
        val accountFile = File(context.filesDir, "asset_library/${accountKey(context)}/library.json")
        val legacyFile = File(context.filesDir, "asset_library/library.json")
        // Carry the shared pre-account library over into a signed-in account's folder once.
        if (!accountFile.exists() && legacyFile.isFile && accountKey(context) != "anonymous") {
            accountFile.parentFile?.mkdirs()
            runCatching { legacyFile.copyTo(accountFile, overwrite = false) }
        }
        return accountFile
    }

    /**
     * Creates the account's files folder on every call; an existing folder is left as is.
     */
    private fun assetsDir(context: Context): File {
        val dir = File(context.filesDir, "asset_library/${accountKey(context)}/files")
        dir.mkdirs()
        return dir
    }

    /**
     * Never throws: a missing index or any read or parse error yields a default AssetLibraryData.
     */
    fun load(context: Context): AssetLibraryData {
        val file = libraryFile(context)
        if (!file.isFile) return AssetLibraryData()
        return runCatching {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            // The loaded list always starts with 默认 and drops blanks and repeats, so stored
            // ["默认","Poster","Poster"," "] loads as ["默认","Poster"].
            val categories = mutableListOf("默认")
            json.optJSONArray("categories")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val name = arr.optString(i).trim()
                    if (name.isNotBlank() && name !in categories) categories += name
                }
            }
            val assets = mutableListOf<LibraryAsset>()
            json.optJSONArray("assets")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val localPath = item.optString("path")
                    // Records whose file no longer exists are skipped, and because save writes
                    // only what load returned, they vanish from the index on the next change.
                    if (localPath.isBlank() || !File(localPath).isFile) continue
                    // A record missing an id gets a new random id on each load until the record is
                    // saved again.
                    assets += LibraryAsset(
                        id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                        name = item.optString("name").ifBlank { "未命名素材" },
                        category = item.optString("category").ifBlank { "默认" },
                        path = localPath,
                        mimeType = item.optString("mimeType").ifBlank { "application/octet-stream" },
                        size = item.optLong("size", 0L),
                        addedAt = item.optLong("addedAt", System.currentTimeMillis()),
                        remoteId = item.optString("remoteId"),
                        syncState = item.optString("syncState").ifBlank {
                            // Entries without a stored syncState are inferred: no remoteId means
                            // the asset was never uploaded.
                            if (item.optString("remoteId").isBlank()) "pending_upload" else "synced"
                        },
                        sourceTaskId = item.optString("sourceTaskId"),
                    )
                }
            }
            val pendingRemoteDeletes = mutableListOf<String>()
            json.optJSONArray("pendingRemoteDeletes")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val remoteId = arr.optString(i).trim()
                    if (remoteId.isNotBlank()) pendingRemoteDeletes += remoteId
                }
            }
            AssetLibraryData(categories = categories, assets = assets, pendingRemoteDeletes = pendingRemoteDeletes.distinct())
        }.getOrElse { AssetLibraryData() }
    }

    /**
     * Rewrites the whole index, replacing its previous content; categories are again prefixed with
     * 默认 and deduplicated, as are the pending remote deletes.
     */
    fun save(context: Context, data: AssetLibraryData) {
        val json = JSONObject()
            .put("version", 1)
            .put("categories", JSONArray().apply { (listOf("默认") + data.categories).distinct().forEach { put(it) } })
            .put(
                "assets",
                JSONArray().apply {
                    data.assets.forEach { asset ->
                        put(
                            JSONObject()
                                .put("id", asset.id)
                                .put("name", asset.name)
                                .put("category", asset.category)
                                .put("path", asset.path)
                                .put("mimeType", asset.mimeType)
                                .put("size", asset.size)
                                .put("addedAt", asset.addedAt)
                                .put("remoteId", asset.remoteId)
                                .put("sourceTaskId", asset.sourceTaskId)
                                .put("syncState", asset.syncState),
                        )
                    }
                },
            )
        json.put("pendingRemoteDeletes", JSONArray().apply { data.pendingRemoteDeletes.distinct().forEach { put(it) } })
        // Called for its side effect: writeText does not create parent folders, and libraryFile
        // only creates them during migration, so this makes the first save for a new account
        // succeed.
        assetsDir(context)
        libraryFile(context).writeText(json.toString(), Charsets.UTF_8)
    }

    /**
     * Returns null without touching the index when the source file is missing or empty.
     */
    fun importFromPath(
        context: Context,
        sourcePath: String,
        category: String,
        desiredName: String? = null,
        sourceTaskId: String = "",
    ): LibraryAsset? {
        val sourceFile = File(sourcePath)
        if (!sourceFile.isFile || sourceFile.length() <= 0L) return null

        val rawName = desiredName?.takeIf { it.isNotBlank() } ?: sourceFile.nameWithoutExtension
        // Characters not allowed in file names become underscores and the result is cut to 80
        // characters, so "a:b" becomes "a_b"; an empty result becomes 素材.
        val safeName = rawName.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80).ifBlank { "素材" }
        // The lowercased extension only selects the MIME type; an empty extension is treated as
        // jpg.
        val extension = sourceFile.extension.lowercase().ifBlank { "jpg" }
        val mimeType = when (extension) {
            "bmp" -> "image/bmp"
            "gif" -> "image/gif"
            "jpg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            "png" -> "image/png"
            "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            else -> guessMimeType(sourceFile.name, "application/octet-stream")
        }
        // The UUID prefix keeps copies of same-named sources apart, and the extension keeps its
        // original case, so "IMG.PNG" is stored as "<uuid>_IMG.PNG" with type image/png.
        val target = File(assetsDir(context), "${UUID.randomUUID()}_$safeName.${sourceFile.extension.ifBlank { "jpg" }}")
        val copied = runCatching {
            sourceFile.copyTo(target, overwrite = true)
            target.isFile && target.length() > 0
        }.getOrDefault(false)
        // A throwing or zero-length copy leaves no partial file behind.
        if (!copied) {
            target.delete()
            return null
        }

        val asset = LibraryAsset(
            id = UUID.randomUUID().toString(),
            name = safeName,
            category = category,
            path = target.absolutePath,
            mimeType = mimeType,
            size = target.length(),
            addedAt = System.currentTimeMillis(),
            sourceTaskId = sourceTaskId.removePrefix("huiyu-task:"),
        )
        val current = load(context)
        // Appends the asset to the end of the list and registers its category if it is not yet
        // known.
        save(context, current.copy(categories = if (category in current.categories) current.categories else current.categories + category, assets = current.assets + asset))
        AssetLibrarySyncWorker.enqueue(context)
        return asset
    }

    fun importFromUri(context: Context, uri: Uri, category: String, desiredName: String? = null): LibraryAsset? {
        val resolver = context.contentResolver
        // The name comes from the last path segment, after its final slash and before any '?'.
        val rawName = desiredName?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/')?.substringBefore('?') ?: "素材"
        val safeName = rawName.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80).ifBlank { "素材" }
        // The resolver's type wins; the name's extension is used only when the resolver reports
        // none.
        val mimeType = resolver.getType(uri)?.takeIf { it.isNotBlank() } ?: guessMimeType(safeName, "application/octet-stream")
        // No extension is appended here, so the stored file keeps one only if the derived name had
        // it.
        val target = File(assetsDir(context), "${UUID.randomUUID()}_$safeName")
        val copied = runCatching {
            // A null input stream counts as a failed copy and goes through the same cleanup.
            resolver.openInputStream(uri)?.use { input -> target.outputStream().use { output -> input.copyTo(output) } } ?: return@runCatching false
            target.isFile && target.length() > 0L
        }.getOrDefault(false)
        if (!copied) {
            target.delete()
            return null
        }
        val asset = LibraryAsset(
            id = UUID.randomUUID().toString(),
            name = safeName.substringBeforeLast('.'),
            category = category.ifBlank { "默认" },
            path = target.absolutePath,
            mimeType = mimeType,
            size = target.length(),
            addedAt = System.currentTimeMillis(),
        )
        val current = load(context)
        // Unlike importFromPath, the new asset is put first and the category list is left
        // unchanged.
        save(context, current.copy(assets = listOf(asset) + current.assets))
        AssetLibrarySyncWorker.enqueue(context)
        return asset
    }

    /**
     * The name is trimmed after replacement and cut to 60 characters; a blank result returns null
     * and nothing is saved.
     */
    fun renameAsset(context: Context, asset: LibraryAsset, newName: String): LibraryAsset? {
        val safeName = newName.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().take(60)
        if (safeName.isBlank()) return null
        val current = load(context)
        val updated = asset.copy(
            name = safeName,
            syncState = if (asset.remoteId.isBlank()) "pending_upload" else "pending_metadata",
        )
        // Matches on id against a fresh load, so all fields of the passed asset replace the stored
        // record.
        save(context, current.copy(assets = current.assets.map { if (it.id == asset.id) updated else it }))
        AssetLibrarySyncWorker.enqueue(context)
        return updated
    }

    fun moveAsset(context: Context, asset: LibraryAsset, newCategory: String): LibraryAsset {
        val current = load(context)
        val updated = asset.copy(
            category = newCategory.ifBlank { "默认" },
            syncState = if (asset.remoteId.isBlank()) "pending_upload" else "pending_metadata",
        )
        // The target category is not added to the category list here.
        save(context, current.copy(assets = current.assets.map { if (it.id == asset.id) updated else it }))
        AssetLibrarySyncWorker.enqueue(context)
        return updated
    }

    /**
     * The record is dropped and its remoteId queued in the same save, so the worker can still
     * remove the server copy after the local file is gone. A local-only asset queues nothing, and
     * a failed file delete is ignored.
     */
    fun deleteAsset(context: Context, asset: LibraryAsset) {
        val current = load(context)
        save(
            context,
            current.copy(
                assets = current.assets.filterNot { it.id == asset.id },
                pendingRemoteDeletes = if (asset.remoteId.isBlank()) {
                    current.pendingRemoteDeletes
                } else {
                    (current.pendingRemoteDeletes + asset.remoteId).distinct()
                },
            ),
        )
        runCatching { File(asset.path).delete() }
        AssetLibrarySyncWorker.enqueue(context)
    }

    /**
     * Names are trimmed and limited to 16 characters; repeats and blanks are ignored, and no sync
     * is enqueued.
     */
    fun addCategory(context: Context, name: String) {
        val safeName = name.trim().take(16)
        if (safeName.isBlank()) return
        val current = load(context)
        if (safeName in current.categories) return
        save(context, current.copy(categories = current.categories + safeName))
    }

    fun removeCategory(context: Context, name: String) {
        // 默认 is the fallback category for every reassignment, so it cannot be removed.
        if (name == "默认") return
        val current = load(context)
        val remaining = current.categories - name
        // Assets in the removed category move to 默认 and are flagged for sync like a move. An
        // unknown name still causes a save and an enqueue.
        val updatedAssets = current.assets.map {
            if (it.category == name) {
                it.copy(
                    category = "默认",
                    syncState = if (it.remoteId.isBlank()) "pending_upload" else "pending_metadata",
                )
            } else {
                it
            }
        }
        save(context, current.copy(categories = remaining, assets = updatedAssets))
        AssetLibrarySyncWorker.enqueue(context)
    }

    /**
     * Looks the type up by the lowercased text after the last dot, so "Report.DOCX" gives the
     * wordprocessingml type. A name without a dot or with an unlisted extension gives the
     * fallback, and a null fallback gives application/octet-stream.
     */
    fun guessMimeType(name: String, fallback: String?): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext == "pdf") return "application/pdf"
        if (ext == "docx" || ext == "doc") return if (ext == "docx") "application/vnd.openxmlformats-officedocument.wordprocessingml.document" else "application/msword"
        if (ext == "xlsx" || ext == "xls") return if (ext == "xlsx") "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" else "application/vnd.ms-excel"
        if (ext == "md") return "text/markdown"
        if (ext == "csv") return "text/csv"
        if (ext == "srt") return "text/plain"
        if (ext == "txt") return "text/plain"
        if (ext == "json") return "application/json"
        if (ext == "xml") return "application/xml"
        if (ext == "html" || ext == "htm") return "text/html"
        if (ext == "zip") return "application/zip"
        if (ext == "mp4") return "video/mp4"
        if (ext == "webm") return "video/webm"
        if (ext == "mov") return "video/quicktime"
        if (ext == "mkv") return "video/x-matroska"
        if (ext == "avi") return "video/x-msvideo"
        if (ext == "mp3") return "audio/mpeg"
        if (ext == "wav") return "audio/wav"
        if (ext == "aac") return "audio/aac"
        if (ext == "flac") return "audio/flac"
        if (ext == "m4a") return "audio/mp4"
        if (ext == "jpg" || ext == "jpeg") return "image/jpeg"
        if (ext == "png") return "image/png"
        if (ext == "webp") return "image/webp"
        if (ext == "gif") return "image/gif"
        if (ext == "bmp") return "image/bmp"
        return fallback ?: "application/octet-stream"
    }
}
