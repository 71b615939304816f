/*
 * Closes the duration settings dialog by setting the shared visibility flag it was given to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class DurationSettingsDismiss(
    private val showDurationSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDurationSettings.value = false
    }
}
