/*
 * Focus-change callback that copies the field's focus state into the shared promptHasFocus flag,
 * which PromptBorderDrawer reads to pick its border color.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class PromptFocusListener(
    private val promptHasFocus: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        promptHasFocus.value = focusState.isFocused
    }
}
