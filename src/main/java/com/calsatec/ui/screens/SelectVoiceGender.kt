/*
 * Click handler that writes its fixed key into the shared voiceGender state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectVoiceGender(
  private val key: String,
  private val voiceGender: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    voiceGender.value = key
  }
}
