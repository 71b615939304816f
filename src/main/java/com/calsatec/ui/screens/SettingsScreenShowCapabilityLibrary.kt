/*
 * Sets showCapabilityLibrary to true. Invoking it only opens the view and never closes it.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenShowCapabilityLibrary(
    private val showCapabilityLibrary: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCapabilityLibrary.value = true
    }
}
