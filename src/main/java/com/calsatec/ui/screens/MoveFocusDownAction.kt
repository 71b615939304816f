/*
 * A no-argument callback that moves keyboard focus to the element below the current one.
 */
package com.calsatec.ui.screens

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

private class MoveFocusDownAction(
    private val focus: FocusManager,
) : () -> Unit {
    override fun invoke() {
        focus.moveFocus(FocusDirection.Down)
    }
}
