/*
 * Fetches the task list from the remote content server with an authorized GET and parses the JSON
 * reply into a RemoteTaskList. Each item becomes a RemoteTask whose options are read from several
 * alternative keys and whose assets are reordered by assetIds. Deleted task ids come back
 * alongside the tasks. Any exception, whether from the status check or from malformed JSON,
 * becomes a failed Result.
 */
package com.calsatec.data

import com.calsatec.data.UnifiedAppApi.RemoteAsset
import com.calsatec.data.UnifiedAppApi.RemoteTask
import com.calsatec.data.UnifiedAppApi.RemoteTaskList
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * When websiteHistory is true, the URL gets ?all=1. Trimming trailing slashes from
 * remoteContentUrl avoids a double slash before api.
 */
internal suspend fun UnifiedAppApi.loadTaskList(
    preferences: PreferencesManager,
    websiteHistory: Boolean,
): Result<UnifiedAppApi.RemoteTaskList> = runCatching {
    val (status, body) = executeAuthorized(preferences) { accessToken ->
        Request.Builder()
            .url("${preferences.remoteContentUrl.trimEnd('/')}/api/v1/tasks${if (websiteHistory) "?all=1" else ""}")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
    }
    // A status such as 401 or 500 throws through error(), and runCatching turns that into a failed
    // Result.
    if (status !in 200..299) error(apiError(body, "生成历史读取失败 HTTP $status"))
    val json = JSONObject(body)
    // A reply without items gives an empty task list rather than a failure.
    val items = json.optJSONArray("items") ?: JSONArray()
    val tasks = buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // generationOptions wins over inputs. If neither is present, the empty object makes
            // every option read below come back as an empty string or its default.
            val inputs = item.optJSONObject("generationOptions") ?: item.optJSONObject("inputs") ?: JSONObject()
            val resultInfo = item.optJSONObject("resultInfo") ?: JSONObject()
            val taskId = item.optString("id").trim()
            // Items whose id is missing or only whitespace are dropped.
            if (taskId.isBlank()) continue
            val assets = buildList {
                val jsonAssets = item.optJSONArray("assets") ?: JSONArray()
                for (assetIndex in 0 until jsonAssets.length()) {
                    // Assets that fail to parse are skipped.
                    add(jsonAssets.optJSONObject(assetIndex)?.let { runCatching { parseRemoteAsset(it) }.getOrNull() } ?: continue)
                }
            }
            // Blank ids are dropped here. Duplicates are removed later by distinctBy when the
            // task's asset list is assembled.
            val orderedAssetIds = buildList<String> {
                val jsonAssetIds = item.optJSONArray("assetIds") ?: JSONArray()
                for (assetIdIndex in 0 until jsonAssetIds.length()) {
                    jsonAssetIds.optString(assetIdIndex).trim().takeIf(String::isNotBlank)?.let(::add)
                }
            }
            // When two assets share an id, associateBy keeps the last one. Example: assetIds [b,
            // a] with assets a, b, c gives b, a, c. An id in assetIds with no parsed asset is left
            // out.
            val assetById = assets.associateBy(RemoteAsset::id)
            // Missing numbers fall back to defaults: progress is 0, speed is 1.0, and times and
            // credits are 0. Progress is clamped to 0..100, so 150 becomes 100. status is
            // lowercased, so RUNNING arrives as running. durationSeconds candidates are passed in
            // order: inputs, then the item, then resultInfo.
            add(
                RemoteTask(
                    id = taskId,
                    resultName = item.optString("resultName"),
                    kind = item.optString("kind"),
                    status = item.optString("status").lowercase(),
                    modelId = item.optString("modelId"),
                    modelDisplayName = item.optString("modelDisplayName"),
                    prompt = item.optString("composerPrompt").takeUnless { it == "null" }.orEmpty().ifBlank {
                        // composerPrompt is preferred. When it is missing, blank or the text null,
                        // the plain prompt field is used.
                        item.optString("prompt")
                    },
                    resultText = item.optString("resultText"),
                    resultUrl = item.optString("resultUrl"),
                    errorMessage = item.optString("errorMessage"),
                    chargedCredits = item.optDouble("chargedCredits", 0.0),
                    createdAtMillis = item.optLong("createdAtMillis", 0L),
                    startedAtMillis = item.optLong("startedAtMillis", 0L),
                    completedAtMillis = item.optLong("completedAtMillis", 0L),
                    contentType = resultInfo.optString("contentType"),
                    fileName = resultInfo.optString("fileName"),
                    aspectRatio = inputs.optString("aspectRatio")
                        .ifBlank { inputs.optString("aspect_ratio") }
                        .ifBlank { inputs.optString("ratio") },
                    quality = inputs.optString("quality"),
                    resolution = inputs.optString("resolution"),
                    durationSeconds = firstPositiveInt(
                        inputs.optInt("duration", 0),
                        inputs.optInt("durationSeconds", 0),
                        inputs.optInt("duration_seconds", 0),
                        item.optInt("duration", 0),
                        item.optInt("durationSeconds", 0),
                        item.optInt("duration_seconds", 0),
                        resultInfo.optInt("duration", 0),
                        resultInfo.optInt("durationSeconds", 0),
                    ),
                    progressPercent = item.optInt("progressPercent", 0).coerceIn(0, 100),
                    progressSource = item.optString("progressSource", "estimated"),
                    estimatedDurationSeconds = item.optInt("estimatedDurationSeconds", 0),
                    voiceId = inputs.optString("voiceId"),
                    format = inputs.optString("format"),
                    speed = inputs.optDouble("speed", 1.0).toFloat(),
                    // Assets named in assetIds come first in that order, the remaining ones follow.
                    assets = orderedAssetIds.mapNotNull(assetById::get)
                        .let { ordered -> ordered + assets.filterNot { it.id in orderedAssetIds.toSet() } }
                        .distinctBy(RemoteAsset::id),
                ),
            )
        }
    }
    RemoteTaskList(
        items = tasks,
        deletedTaskIds = buildSet<String> {
            // Deleted ids form a set, so repeats collapse. Blank entries are skipped, as with
            // assetIds.
            val deletedArray = json.optJSONArray("deletedTaskIds") ?: JSONArray()
            for (index in 0 until deletedArray.length()) {
                deletedArray.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
            }
        },
    )
}
