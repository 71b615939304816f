/*
 * Composable status icon for one voice preset's preview button, driven by the shared loading and
 * playing voice id states.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.model.AudioVoicePreset
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.purple700

internal class VoiceStatusIcon(
  private val v: AudioVoicePreset,
  private val loadingVoiceId: MutableState<String>,
  private val playingVoiceId: MutableState<String>
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Loading is checked first, so a voice that is both loading and playing shows the spinner.
    if (loadingVoiceId.value == v.voiceId) {
      CircularProgressIndicator(
          modifier = Modifier.size(18.dp),
          color = accentGreen,
          strokeWidth = 2.dp
      )
    } else {
      // Icon, description and tint each compare playingVoiceId to this preset's id, so all three
      // switch together: Stop in red while this voice plays, PlayArrow in purple otherwise.
      val icon = if (playingVoiceId.value == v.voiceId) Icons.Filled.Stop else Icons.Filled.PlayArrow
      val contentDesc = if (playingVoiceId.value == v.voiceId) "停止试听" else "试听音色"
      val tint = if (playingVoiceId.value == v.voiceId) accentRed else purple700
      Icon(imageVector = icon, contentDescription = contentDesc, modifier = Modifier.size(18.dp), tint = tint)
    }
  }
}
