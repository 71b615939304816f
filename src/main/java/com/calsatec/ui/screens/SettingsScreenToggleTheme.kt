/*
 * Flips the global ThemeState light flag, then saves the new value through prefsManager.
 */
package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager
import com.calsatec.ui.theme.ThemeState

internal class SettingsScreenToggleTheme(
    private val prefsManager: PreferencesManager
) : () -> Unit {
    override fun invoke() {
        // The next value is computed once, so the state and the saved value always match.
        val next = !ThemeState.isLight
        ThemeState.isLight = next
        prefsManager.saveLightTheme(next)
    }
}
