/*
 * Click handler that toggles the audio preview for one voice preset: if that voice is already the
 * playing one it stops playback, otherwise it starts a preview. All state lives in shared
 * MutableState holders passed in, so this handler and the composables reading those holders see
 * the same values.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.AudioVoicePreset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PreviewVoiceToggle(
  private val v: AudioVoicePreset,
  private val playingVoiceId: MutableState<String>,
  private val player: MutableState<MediaPlayer?>,
  private val playingTaskId: MutableState<String>,
  private val playbackPositionMs: MutableIntState,
  private val playbackDurationMs: MutableIntState,
  private val previewStatus: MutableState<String>,
  private val scope: CoroutineScope,
  private val previewJob: MutableState<Job?>,
  private val prefsManager: PreferencesManager,
  private val context: Context,
  private val loadingVoiceId: MutableState<String>,
  private val modelId: MutableState<String>,
  private val speed: MutableFloatState,
  private val taskDurationOverrides: MutableState<Map<String, Int>>,
  private val status: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    // playingVoiceId decides the branch, so a second click on the same voice stops it rather than
    // restarting it.
    if (playingVoiceId.value == v.voiceId) {
      stopPlayback(
          player,
          playingVoiceId,
          playingTaskId,
          playbackPositionMs,
          playbackDurationMs
      )
      previewStatus.value = "试听已停止"
    } else {
      // Any other case, including when nothing is playing, goes to previewVoice, which is handed
      // every field of this class, including v.
      previewVoice(
          scope,
          previewJob,
          player,
          playingVoiceId,
          playingTaskId,
          playbackPositionMs,
          playbackDurationMs,
          prefsManager,
          context,
          loadingVoiceId,
          previewStatus,
          modelId,
          speed,
          taskDurationOverrides,
          status,
          v
      )
    }
  }
}
