/*
 * Mirrors the prompt field's focus into promptHasFocus on every focus change, whether focus is
 * gained or lost.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class QuickVideoPromptFocusChanged(private val promptHasFocus: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        promptHasFocus.value = it.isFocused
    }
}
