package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager
import com.calsatec.ui.theme.ThemeState

/**
 * Flips the global light-theme flag, then saves it. Because the save comes after the flip, the
 * stored value matches the new theme.
 */
internal class CreditsThemeToggle(
    private val prefsManager: PreferencesManager
) : () -> Unit {
    override fun invoke() {
        ThemeState.isLight = !ThemeState.isLight
        prefsManager.saveLightTheme(ThemeState.isLight)
    }
}
