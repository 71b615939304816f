/*
 * Click handler that flips the shared flag controlling whether voice filters show.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleVoiceFilters(private val showVoiceFilters: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showVoiceFilters.value = !showVoiceFilters.value
  }
}
