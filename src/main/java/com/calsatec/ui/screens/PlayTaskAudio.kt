/*
 * Plays a remote task's audio output from a file in the app cache directory, downloading it first
 * if no file is there yet. Any current playback is stopped before anything else. On success the
 * file and the shared playback states go to playFile, with status as the source status. On
 * failure, status gets the error message.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import java.io.File

internal suspend fun playTaskAudio(
    context: Context,
    task: UnifiedAppApi.RemoteTask,
    manager: PreferencesManager,
    player: MutableState<MediaPlayer?>,
    playingVoiceId: MutableState<String>,
    playingTaskId: MutableState<String>,
    playbackPositionMs: MutableIntState,
    playbackDurationMs: MutableIntState,
    previewStatus: MutableState<String>,
    taskDurationOverrides: MutableState<Map<String, Int>>,
    status: MutableState<String>,
) {
    // Stopping runs before the cache check, so a failed download still ends the previous playback.
    stopPlayback(player, playingVoiceId, playingTaskId, playbackPositionMs, playbackDurationMs)
    // Reuse a previously downloaded copy of the task output when present.
    val cached = File(
        context.cacheDir,
        "huiyu_audio_history_${task.id}.${task.format.ifBlank { "mp3" }}",
    )
    // The only cache test is isFile, so any existing file is reused as is; task id 42 with a blank
    // format maps to huiyu_audio_history_42.mp3.
    val downloadResult = if (cached.isFile) Result.success(Unit) else UnifiedAppApi.downloadTaskOutput(manager, task.id, cached)
    downloadResult.onSuccess {
        playFile(
            player = player,
            playingVoiceId = playingVoiceId,
            playingTaskId = playingTaskId,
            playbackPositionMs = playbackPositionMs,
            playbackDurationMs = playbackDurationMs,
            previewStatus = previewStatus,
            taskDurationOverrides = taskDurationOverrides,
            sourceStatus = status,
            source = cached,
            taskId = task.id,
        )
    }.onFailure {
        // An error without a message falls back to a fixed failure text.
        status.value = it.message ?: "音频播放失败"
    }
}
