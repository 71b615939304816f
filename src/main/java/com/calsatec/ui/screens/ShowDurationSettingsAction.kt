/*
 * Click handler that sets the duration-settings flag to true; it only ever sets it to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShowDurationSettingsAction(
    private val showDurationSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDurationSettings.value = true
    }
}
