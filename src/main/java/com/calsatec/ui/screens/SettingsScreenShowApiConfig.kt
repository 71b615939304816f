/*
 * Sets showApiConfig to true. Nothing in the shown code resets it.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenShowApiConfig(
    private val showApiConfig: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showApiConfig.value = true
    }
}
