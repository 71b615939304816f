/*
 * Wraps the video library endpoints as suspend calls that each return a Result. Most of them build
 * a path and an optional JSON body and pass both to videoLibraryRequest. The upload call builds
 * its own multipart request instead, and the download call hands the entry's content URL to
 * downloadAuthorized. Every call needs the PreferencesManager that it passes on.
 */
package com.calsatec.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

// Video library calls of UnifiedAppApi: creating, renaming, deleting, adding,
// uploading, moving, reusing and downloading episodes and entries. The members it
// uses from other parts are:
//   private suspend fun videoLibraryRequest(preferences: PreferencesManager, method: String, path: String, body: JSONObject? = ...): Result<JSONObject>
//   suspend fun downloadAuthorized(preferences: PreferencesManager, url: String, file: File, client: OkHttpClient? = ...): Result<Unit>
//   class RemoteVideoEntry
class UnifiedAppApi {
    suspend fun createVideoEpisode(p: PreferencesManager, seriesId: String, name: String) = videoLibraryRequest(p, "POST", "/api/v1/video-library/series/$seriesId/episodes", JSONObject().put("name", name))
    suspend fun renameVideoEpisode(p: PreferencesManager, id: String, name: String) = videoLibraryRequest(p, "PATCH", "/api/v1/video-library/episodes/$id", JSONObject().put("name", name))
    suspend fun deleteVideoEpisode(p: PreferencesManager, id: String) = videoLibraryRequest(p, "DELETE", "/api/v1/video-library/episodes/$id")
    /**
     * removePrefix strips the prefix only when it is present, so "huiyu-task:42" is sent as "42"
     * and a bare "42" is sent unchanged.
     */
    suspend fun addVideoTaskToLibrary(p: PreferencesManager, taskId: String, seriesId: String, episodeId: String, name: String) = videoLibraryRequest(p, "POST", "/api/v1/video-library/entries/from-task", JSONObject().put("task_id", taskId.removePrefix("huiyu-task:")).put("series_id", seriesId).put("episode_id", episodeId).put("name", name))

    /**
     * The work runs on the IO dispatcher because execute() blocks the thread, and runCatching
     * turns any exception into a failed Result.
     */
    suspend fun uploadVideoFileToLibrary(p: PreferencesManager, file: File, name: String, seriesId: String, episodeId: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val media = "video/mp4".toMediaType()
            // The file part reuses name as its filename and is always labelled video/mp4, whatever
            // the file holds.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, file.asRequestBody(media))
                .addFormDataPart("name", name).addFormDataPart("series_id", seriesId).addFormDataPart("episode_id", episodeId).build()
            // Only the first of apiRoots is used, with no fallback to another root.
            val req = Request.Builder().url(apiRoots(p).first + "/api/v1/video-library/entries/upload").applyAuth(p).post(body).build()
            // A failure from read is rethrown by getOrThrow and then caught by runCatching; a null
            // payload becomes an empty JSONObject.
            read(client.newCall(req).execute()).getOrThrow() ?: JSONObject()
        }
    }
    suspend fun renameVideoEntry(p: PreferencesManager, id: String, name: String) = videoLibraryRequest(p, "PATCH", "/api/v1/video-library/entries/$id", JSONObject().put("name", name))
    /**
     * The entry's current name is sent again alongside the target series and episode ids.
     */
    suspend fun moveVideoEntry(p: PreferencesManager, entry: RemoteVideoEntry, seriesId: String, episodeId: String) = videoLibraryRequest(p, "PATCH", "/api/v1/video-library/entries/${entry.id}", JSONObject().put("name", entry.name).put("series_id", seriesId).put("episode_id", episodeId))
    suspend fun deleteVideoEntry(p: PreferencesManager, id: String) = videoLibraryRequest(p, "DELETE", "/api/v1/video-library/entries/$id")
    suspend fun reuseVideoEntry(p: PreferencesManager, id: String) = videoLibraryRequest(p, "GET", "/api/v1/video-library/entries/$id/reuse")
    /**
     * The client argument is left at its default.
     */
    suspend fun downloadVideoEntry(p: PreferencesManager, entry: RemoteVideoEntry, output: File) = downloadAuthorized(p, entry.contentUrl, output)

}
