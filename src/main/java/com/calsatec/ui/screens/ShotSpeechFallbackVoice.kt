/*
 * Returns the character's voice profile id with leading and trailing whitespace removed, so a
 * blank id yields an empty string.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

internal object ShotSpeechFallbackVoice : (DramaCharacter) -> String {
    override fun invoke(it: DramaCharacter): String = it.voiceProfileId.trim()
}
