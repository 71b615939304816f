/*
 * Asks the backend to pack the given assets into one named file, with a manifest when asked, and
 * returns the resulting remote asset. A non-2xx status or unreadable JSON ends in a failed Result.
 */
package com.calsatec.data

import org.json.JSONArray
import org.json.JSONObject

internal class ExportChatFilesCall(
    private val ids: List<String>,
    private val filename: String,
    private val prefix: String,
    private val names: Map<String, String>,
    private val manifest: Boolean,
    private val preferences: PreferencesManager,
    private val conversationId: String,
) {
    suspend operator fun invoke(): Result<UnifiedAppApi.RemoteAsset> = runCatching {
        val body = JSONObject().put("asset_ids", JSONArray(ids)).put("filename", filename).put("prefix", prefix)
            .put("names", JSONObject(names)).put("include_manifest", manifest)
        val (code, text) = UnifiedAppApi.executeAuthorized(preferences, UnifiedAppApi.outputDownloadClient, ExportChatFilesRequestBuilder(preferences, conversationId, body))
        if (code !in 200..299) error(apiError(text, "文件打包失败"))
        // The reply must hold an asset object; getJSONObject throws if it is absent.
        UnifiedAppApi.parseRemoteAsset(JSONObject(text).getJSONObject("asset"))
    }
}
