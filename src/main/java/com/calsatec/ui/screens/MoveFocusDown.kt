package com.calsatec.ui.screens

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

/**
 * Callback that asks the focus manager to move focus to the next field downward.
 */
internal class MoveFocusDown(private val focus: FocusManager) : () -> Unit {
    override fun invoke() {
        focus.moveFocus(FocusDirection.Down)
    }
}
