/*
 * Enters register mode, forces reset mode off so only one mode is set, and clears any leftover
 * message.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SwitchToRegisterAction(
    private val registerMode: MutableState<Boolean>,
    private val resetMode: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        registerMode.value = true
        resetMode.value = false
        message.value = ""
    }
}
