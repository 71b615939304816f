/*
 * Sets showAnnouncement to true. Invoking it repeatedly keeps the flag true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenShowAnnouncement(
    private val showAnnouncement: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAnnouncement.value = true
    }
}
