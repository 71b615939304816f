package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Text-change callback that passes each new password string to setPassword unchanged.
 */
internal class PasswordChange(private val password: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setPassword(password, it)
}
