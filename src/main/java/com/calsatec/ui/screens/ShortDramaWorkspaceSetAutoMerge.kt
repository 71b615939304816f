/*
 * Stores the switch value in the autoMerge holder, with no save or repository call.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShortDramaWorkspaceSetAutoMerge(
    private val autoMerge: MutableState<Boolean>,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    autoMerge.value = enabled
  }
}
