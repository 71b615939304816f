/*
 * Downloads a remote video entry into the app's cache directory, then reports success or the
 * failure message through onMessage.
 */
package com.calsatec.ui.screens

import android.content.Context
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import java.io.File

internal suspend fun downloadVideoEntry(
    prefsManager: PreferencesManager,
    entry: UnifiedAppApi.RemoteVideoEntry,
    context: Context,
    onMessage: (String) -> Unit
) {
    // Named by entry id, so repeat downloads share one target path.
    val target = File(context.cacheDir, "${entry.id}.mp4")
    UnifiedAppApi.downloadVideoEntry(prefsManager, entry, target)
        .onSuccess { onMessage("已下载到应用缓存") }
        .onFailure { onMessage(it.message.orEmpty()) }
}
