/*
 * Stores a new checked value in the shared remember-login flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager

private class RememberLoginChangeHandler(
    private val prefsManager: PreferencesManager,
    private val rememberLogin: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        rememberLogin.value = checked
        // Unchecking also wipes stored credentials; checking saves nothing here.
        if (!checked) {
            prefsManager.clearRememberedLoginCredentials()
        }
    }
}
