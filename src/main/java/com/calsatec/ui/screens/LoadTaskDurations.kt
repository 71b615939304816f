/*
 * Fills in missing durations for succeeded remote tasks. It measures their locally cached audio
 * with MediaPlayer and records whole seconds in an override map keyed by task id.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi
import java.io.File

internal fun loadTaskDurations(
    loaded: List<UnifiedAppApi.RemoteTask>,
    context: Context,
    taskDurationOverrides: MutableState<Map<String, Int>>
) {
    for (task in loaded) {
        if (task.durationSeconds <= 0 && task.status == "succeeded") {
            // A blank format falls back to mp3 in the cached file name.
            val file = File(
                context.cacheDir,
                "huiyu_audio_history_${task.id}.${task.format.ifBlank { "mp3" }}"
            )
            if (file.isFile) {
                // Any probe error skips the task, and finally releases the player in every case.
                val ms = runCatching {
                    MediaPlayer().let { player ->
                        try {
                            player.setDataSource(file.absolutePath)
                            player.prepare()
                            player.duration
                        } finally {
                            player.release()
                        }
                    }
                }.getOrNull() ?: continue
                // Stores whole seconds, at least 1, so 1500 ms gives 1 and 400 ms also gives 1.
                taskDurationOverrides.value =
                    taskDurationOverrides.value + (task.id to (ms / 1000).coerceAtLeast(1))
            }
        }
    }
}
