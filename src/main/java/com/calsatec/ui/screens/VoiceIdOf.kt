/*
 * Function object returning the voiceId of a given voice preset.
 */
package com.calsatec.ui.screens

import com.calsatec.model.AudioVoicePreset

internal object VoiceIdOf : (AudioVoicePreset) -> String {
  override fun invoke(it: AudioVoicePreset): String = it.voiceId
}
