/*
 * Click handler that sets the shared voiceId state to the captured preset's voiceId.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.AudioVoicePreset

internal class SelectVoiceId(
  private val preset: AudioVoicePreset,
  private val voiceId: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    voiceId.value = preset.voiceId
  }
}
