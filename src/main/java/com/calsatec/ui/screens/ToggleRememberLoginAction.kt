/*
 * Flips the shared remember-login flag without taking an argument.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager

private class ToggleRememberLoginAction(
    private val prefsManager: PreferencesManager,
    private val rememberLogin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rememberLogin.value = !rememberLogin.value
        // The check reads the flag after flipping, so credentials are cleared only when it has
        // just turned off.
        if (!rememberLogin.value) {
            prefsManager.clearRememberedLoginCredentials()
        }
    }
}
