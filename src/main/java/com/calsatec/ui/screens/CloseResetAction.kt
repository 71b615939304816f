/*
 * Leaves reset mode and clears the shared message; registerMode is not touched, so its value
 * stays.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class CloseResetAction(
    private val resetMode: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        resetMode.value = false
        message.value = ""
    }
}
