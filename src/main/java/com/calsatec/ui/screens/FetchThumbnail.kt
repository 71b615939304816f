package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteChatRelay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Fetch the preview thumbnail for a video share link via the relay.
// Best-effort; returns "" on failure. Runs off the main thread.
internal suspend fun fetchThumbnail(prefsManager: PreferencesManager, link: String): String = withContext(Dispatchers.IO) {
    // Any failure, including missing credentials, collapses to "" so callers can treat a blank
    // result as "no thumbnail".
    runCatching {
        val auth = RemoteChatRelay.auth(prefsManager) ?: error("授权凭证不可用")
        val payload = JSONObject()
            .put("licenseReceipt", auth.receipt)
            .put("deviceId", auth.deviceId)
            .put("sourceUrl", link)
        // optString yields "" when the response lacks thumbnailUrl, which matches the failure
        // value.
        RemoteChatRelay.postJson("${auth.baseUrl}/api/v1/video-preview", payload).optString("thumbnailUrl")
    }.getOrDefault("")
}
