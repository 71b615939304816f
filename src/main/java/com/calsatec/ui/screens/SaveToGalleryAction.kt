/*
 * Saves an episode's output video to the device gallery without blocking the caller. Invoking the
 * action launches a coroutine in the given scope, which hands the version's local path to the
 * gallery helper and then shows a short toast for success or failure.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import com.calsatec.model.EpisodeOutputVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveToGalleryAction(private val scope: CoroutineScope, private val context: Context, private val version: EpisodeOutputVersion) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            val result = saveVideoToGallery(context, version)
            val text = if (result) "已保存到手机相册" else "保存失败"
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * The millisecond timestamp gives saves made in different milliseconds different file names.
 */
internal suspend fun saveVideoToGallery(context: Context, version: EpisodeOutputVersion): Boolean =
    saveVideoPathToGallery(context, version.localPath, "calsatec_episode_${System.currentTimeMillis()}.mp4")
