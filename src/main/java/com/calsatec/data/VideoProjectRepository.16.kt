package com.calsatec.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.calsatec.model.VideoReferenceAsset
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class VideoProjectRepository(private val appContext: Context) {
    /**
     * Copies the content into video_assets under a random UUID name. Returns null on any failure,
     * or an existing asset when the copy matches one.
     */
    fun importReferenceAsset(uri: Uri, name: String, role: String): VideoReferenceAsset? {
        return try {
            val uriToken = uri.lastPathSegment.orEmpty()
            val extension = uriToken.substringAfterLast('.', "").lowercase()
            // The resolver's type wins. The URI's last path segment extension is used only when
            // the resolver gives none, and anything unrecognised, including "jpg", becomes
            // image/jpeg.
            val resolvedMime = appContext.contentResolver.getType(uri)
                .orEmpty()
                .ifBlank {
                    when (extension) {
                        "png" -> "image/png"
                        "webp" -> "image/webp"
                        "gif" -> "image/gif"
                        "mp4" -> "video/mp4"
                        "webm" -> "video/webm"
                        "mov" -> "video/quicktime"
                        "mkv" -> "video/x-matroska"
                        "avi" -> "video/x-msvideo"
                        "mp3" -> "audio/mpeg"
                        "wav" -> "audio/wav"
                        "m4a" -> "audio/mp4"
                        "aac" -> "audio/aac"
                        "flac" -> "audio/flac"
                        else -> "image/jpeg"
                    }
                }
            // Order matters. Quicktime, webm and matroska must be tested before the generic
            // "video/" branch, so video/mpeg becomes mp4 rather than mp3. Audio/mp4 reaches the
            // m4a branch because it contains none of the earlier audio keywords.
            val ext = when {
                resolvedMime.equals("image/png", true) -> "png"
                resolvedMime.equals("image/webp", true) -> "webp"
                resolvedMime.equals("image/gif", true) -> "gif"
                resolvedMime.contains("quicktime", true) -> "mov"
                resolvedMime.contains("webm", true) -> "webm"
                resolvedMime.contains("matroska", true) -> "mkv"
                resolvedMime.startsWith("video/", true) -> "mp4"
                resolvedMime.contains("mpeg", true) -> "mp3"
                resolvedMime.contains("wav", true) -> "wav"
                resolvedMime.contains("flac", true) -> "flac"
                resolvedMime.contains("aac", true) -> "aac"
                resolvedMime.equals("audio/mp4", true) || resolvedMime.startsWith("audio/", true) -> "m4a"
                else -> "jpg"
            }
            val directory = AccountStorage.directory(appContext, "video_assets")
            val id = UUID.randomUUID().toString()
            val outputFile = File(directory, "$id.$ext")
            // Returns before any output file is created, because FileOutputStream is only opened
            // inside use.
            val input = appContext.contentResolver.openInputStream(uri) ?: return null
            input.use { source ->
                FileOutputStream(outputFile).use { target -> source.copyTo(target) }
            }
            // The duplicate check needs the written file, so on a match the fresh copy is deleted
            // and only the existing asset's file remains.
            val existing = findExistingAssetByFile(outputFile)
            if (existing != null) {
                outputFile.delete()
                Log.d("HuiyuAssetTrace", "importReferenceAsset reused id=${existing.id} uri=$uri")
                return existing
            }
            val entry = VideoReferenceAsset(
                id,
                name.trim().ifBlank { "参考素材" },
                role,
                outputFile.absolutePath,
                resolvedMime,
            )
            Log.d("HuiyuAssetTrace", "importReferenceAsset new id=$id path=${outputFile.absolutePath} uri=$uri")
            entry
        } catch (_: Exception) {
            null
        }
    }

    fun importReferenceAssetFile(path: String, name: String, role: String = "shot"): VideoReferenceAsset? {
        return try {
            val source = File(path)
            // Missing, non-regular or zero-byte sources are rejected before any lookup or copy.
            if (!source.isFile || source.length() <= 0L) return null
            // The source is already on disk, so duplicates are checked before copying, unlike the
            // URI import.
            val existing = findExistingAssetByFile(source)
            if (existing != null) {
                Log.d("HuiyuAssetTrace", "importReferenceAssetFile reused id=${existing.id} source=${source.absolutePath}")
                return existing
            }
            // Unknown or missing extensions are stored as jpg. "jpeg" is kept as is and maps to
            // image/jpeg via the else branch.
            val extension = source.extension.lowercase().ifBlank { "jpg" }.let { ext ->
                when (ext) {
                    "jpg", "jpeg", "png", "webp", "gif", "mp4", "mov", "webm", "mkv", "avi", "mp3", "wav", "m4a", "aac", "flac" -> ext
                    else -> "jpg"
                }
            }
            val mimeType = when (extension) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                "gif" -> "image/gif"
                "mp4" -> "video/mp4"
                "webm" -> "video/webm"
                "mov" -> "video/quicktime"
                "mkv" -> "video/x-matroska"
                "avi" -> "video/x-msvideo"
                "mp3" -> "audio/mpeg"
                "wav" -> "audio/wav"
                "m4a" -> "audio/mp4"
                "aac" -> "audio/aac"
                "flac" -> "audio/flac"
                else -> "image/jpeg"
            }
            val directory = AccountStorage.directory(appContext, "video_assets")
            val id = UUID.randomUUID().toString()
            val target = File(directory, "$id.$extension")
            source.copyTo(target, overwrite = true)
            val entry = VideoReferenceAsset(
                id,
                name.trim().ifBlank { "参考素材" },
                role,
                target.absolutePath,
                mimeType,
            )
            Log.d("HuiyuAssetTrace", "importReferenceAssetFile new id=$id source=${source.absolutePath} path=${target.absolutePath}")
            entry
        } catch (_: Exception) {
            null
        }
    }

    fun importStoryboardImage(uri: Uri, shotId: String): String? {
        return try {
            val mimeType = appContext.contentResolver.getType(uri).orEmpty()
            val extension = when {
                // Exact, case-sensitive matches only. Any other or missing type is saved as jpg.
                mimeType == "image/png" -> "png"
                mimeType == "image/webp" -> "webp"
                else -> "jpg"
            }
            val directory = AccountStorage.directory(appContext, "video_projects/storyboards")
            // Keeps the id from adding path separators, e.g. "shot/1 a" becomes "shot_1_a".
            val safeShotId = shotId.replace(Regex("[^A-Za-z0-9_-]"), "_")
            // The timestamp lets repeated imports for the same shot land in separate files.
            val outputFile = File(directory, "${safeShotId}_${System.currentTimeMillis()}.$extension")
            val input = appContext.contentResolver.openInputStream(uri) ?: return null
            input.use { source ->
                FileOutputStream(outputFile).use { target -> source.copyTo(target) }
            }
            outputFile.takeIf { it.length() > 0L }?.absolutePath
        } catch (_: Exception) {
            null
        }
    }

    fun importProjectAudio(uri: Uri, filePrefix: String): Pair<String, String>? {
        return try {
            val mimeType = appContext.contentResolver.getType(uri).orEmpty()
            // Falls back to "音频素材" when the query returns no cursor, no row, or a blank name.
            val displayName = appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
                }
                .orEmpty()
                .ifBlank { "音频素材" }
            // A name with no dot gives an empty suffix, so the MIME type decides. The result is
            // then stripped to letters and digits, e.g. "m p3" becomes "mp3", and anything left
            // empty becomes "audio".
            val extension = displayName.substringAfterLast('.', "").ifBlank {
                when {
                    mimeType.contains("wav", true) -> "wav"
                    mimeType.contains("mpeg", true) -> "mp3"
                    mimeType.contains("mp4", true) || mimeType.contains("m4a", true) -> "m4a"
                    else -> "audio"
                }
            }.replace(Regex("[^A-Za-z0-9]"), "").ifBlank { "audio" }
            val directory = AccountStorage.directory(appContext, "video_projects/audio_assets")
            val safeFileName = filePrefix.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "audio" }
            val outputFile = File(directory, "${safeFileName}_${System.currentTimeMillis()}.$extension")
            // A null stream returns null before the output file is opened.
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(outputFile).use { output -> input.copyTo(output) }
            } ?: return null
            if (outputFile.length() <= 0L) return null
            outputFile.absolutePath to displayName
        } catch (_: Exception) {
            null
        }
    }

    private data class ReferenceAssetMerge(
        val assets: List<VideoReferenceAsset>,
        val idMap: Map<String, String>,
    )

    private companion object {
        val PROCESS_WORKSPACE_LOCK = Any()
    }
}
