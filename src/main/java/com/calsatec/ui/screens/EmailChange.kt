package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Text-change callback that passes each new email string to setEmail.
 */
internal class EmailChange(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setEmail(email, it)
}
