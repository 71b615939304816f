/*
 * Sets showVideoApiConfig to true. Invoking it repeatedly leaves the flag true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenShowVideoApiConfig(
    private val showVideoApiConfig: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showVideoApiConfig.value = true
    }
}
