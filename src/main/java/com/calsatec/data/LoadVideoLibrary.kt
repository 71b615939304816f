/*
 * Fetches the video library with an authorized GET and parses its series, episode and entry
 * nesting into a RemoteVideoLibrary. Each level keeps the JSON order and skips only elements that
 * are not objects. No field is validated, so missing ids or names arrive as empty strings. A
 * non-2xx status or a malformed body becomes a failed Result instead of an exception.
 */
package com.calsatec.data

import com.calsatec.data.UnifiedAppApi.RemoteVideoEntry
import com.calsatec.data.UnifiedAppApi.RemoteVideoEpisode
import com.calsatec.data.UnifiedAppApi.RemoteVideoLibrary
import com.calsatec.data.UnifiedAppApi.RemoteVideoSeries
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun UnifiedAppApi.loadVideoLibrary(
    preferences: PreferencesManager,
): Result<UnifiedAppApi.RemoteVideoLibrary> = runCatching {
    // The lambda receives the access token and builds a GET that carries it as a Bearer header.
    // Only the status and body of the reply are used.
    val (status, body) = executeAuthorized(preferences) { accessToken ->
        Request.Builder()
            .url("${preferences.remoteContentUrl.trimEnd('/')}/api/v1/video-library")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
    }
    // Statuses outside 200..299 throw via error(), which runCatching returns as a failure.
    if (status !in 200..299) error(apiError(body, "视频库读取失败 HTTP $status"))
    val json = JSONObject(body)
    val series = buildList {
        // A reply without a series array gives an empty library rather than an error.
        val seriesArray = json.optJSONArray("series") ?: JSONArray()
        for (seriesIndex in 0 until seriesArray.length()) {
            val seriesJson = seriesArray.optJSONObject(seriesIndex) ?: continue
            val episodes = buildList {
                val episodesArray = seriesJson.optJSONArray("episodes") ?: JSONArray()
                for (episodeIndex in 0 until episodesArray.length()) {
                    // Non-object episodes are skipped. An episode without entries still appears,
                    // with an empty list.
                    val episodeJson = episodesArray.optJSONObject(episodeIndex) ?: continue
                    val entries = buildList {
                        val entriesArray = episodeJson.optJSONArray("entries") ?: JSONArray()
                        for (entryIndex in 0 until entriesArray.length()) {
                            val entryJson = entriesArray.optJSONObject(entryIndex) ?: continue
                            // Numbers missing from an entry read as 0: sizeBytes, createdAtMillis,
                            // and durationSeconds as 0.0. generationOptions is kept as a raw
                            // JSONObject, which is empty when absent.
                            add(
                                RemoteVideoEntry(
                                    id = entryJson.optString("id"),
                                    name = entryJson.optString("name"),
                                    assetId = entryJson.optString("assetId"),
                                    sourceTaskId = entryJson.optString("sourceTaskId"),
                                    mediaType = entryJson.optString("mediaType"),
                                    sizeBytes = entryJson.optLong("sizeBytes"),
                                    contentUrl = entryJson.optString("contentUrl"),
                                    thumbnailUrl = entryJson.optString("thumbnailUrl"),
                                    createdAtMillis = entryJson.optLong("createdAtMillis"),
                                    prompt = entryJson.optString("prompt"),
                                    generationOptions = entryJson.optJSONObject("generationOptions") ?: JSONObject(),
                                    durationSeconds = entryJson.optDouble("durationSeconds", 0.0),
                                ),
                            )
                        }
                    }
                    // seriesId is read from the episode's own JSON, not taken from the enclosing
                    // series.
                    add(
                        RemoteVideoEpisode(
                            id = episodeJson.optString("id"),
                            seriesId = episodeJson.optString("seriesId"),
                            name = episodeJson.optString("name"),
                            entries = entries,
                        ),
                    )
                }
            }
            // Each series is added only after its episodes are fully built, so it holds the
            // complete episode list in server order.
            add(
                RemoteVideoSeries(
                    id = seriesJson.optString("id"),
                    name = seriesJson.optString("name"),
                    episodes = episodes,
                ),
            )
        }
    }
    RemoteVideoLibrary(series)
}
