/*
 * Copies the prompt field's focus state into promptHasFocus each time a focus change is reported.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class PromptFocusChanged(private val promptHasFocus: MutableState<Boolean>) :
    Function1<FocusState, Unit> {
  override fun invoke(it: FocusState) {
    promptHasFocus.value = it.isFocused
  }
}
