/*
 * Sets showTutorial to true. Another writer must reset the flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenShowTutorial(
    private val showTutorial: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTutorial.value = true
    }
}
