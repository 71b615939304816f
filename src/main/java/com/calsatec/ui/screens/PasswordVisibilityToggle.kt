package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Callback that reads the password-visibility flag and stores its opposite, so each call flips it.
 */
internal class PasswordVisibilityToggle(private val passwordVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setPasswordVisible(passwordVisible, !isPasswordVisible(passwordVisible))
    }
}
