/*
 * Stateless function that maps a voice preset to its voiceId string.
 */
package com.calsatec.ui.screens

import com.calsatec.model.AudioVoicePreset

private object VoiceIdSelector : (AudioVoicePreset) -> String {
    override operator fun invoke(preset: AudioVoicePreset): String = preset.voiceId
}
