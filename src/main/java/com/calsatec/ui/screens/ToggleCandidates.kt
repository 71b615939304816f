/*
 * Flips candidatesExpanded each time it runs, so two consecutive calls restore the original value.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleCandidates(private val candidatesExpanded: MutableState<Boolean>) :
    Function0<Unit> {
  override fun invoke() {
    candidatesExpanded.value = !candidatesExpanded.value
  }
}
