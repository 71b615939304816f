/*
 * Sets showActivationStatus to true. Invoking it only opens the view and never resets the flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenShowActivationStatus(
    private val showActivationStatus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showActivationStatus.value = true
    }
}
