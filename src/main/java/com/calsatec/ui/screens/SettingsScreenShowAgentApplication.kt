/*
 * Sets showAgentApplication to true. Closing needs another writer to reset the flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenShowAgentApplication(
    private val showAgentApplication: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAgentApplication.value = true
    }
}
