/*
 * Opens the source picker by setting the shared Compose state flag showSourcePicker to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenSourcePicker(private val showSourcePicker: MutableState<Boolean>) :
    Function0<Unit> {
  override fun invoke() {
    showSourcePicker.value = true
  }
}
