/*
 * Click handler that writes its fixed key into the shared voiceLanguage state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectVoiceLanguage(
  private val key: String,
  private val voiceLanguage: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    voiceLanguage.value = key
  }
}
