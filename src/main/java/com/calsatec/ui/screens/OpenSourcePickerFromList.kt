/*
 * Sets the shared showSourcePicker state to true; any composable reading it recomposes and shows
 * the picker.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenSourcePickerFromList(private val showSourcePicker: MutableState<Boolean>) :
    Function0<Unit> {
  override fun invoke() {
    showSourcePicker.value = true
  }
}
