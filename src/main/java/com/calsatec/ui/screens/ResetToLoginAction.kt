/*
 * Returns the screen to plain login by turning off both register and reset modes and clearing the
 * shared message, whichever mode was active.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ResetToLoginAction(
    private val registerMode: MutableState<Boolean>,
    private val resetMode: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        registerMode.value = false
        resetMode.value = false
        message.value = ""
    }
}
