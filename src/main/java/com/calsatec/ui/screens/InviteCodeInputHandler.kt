package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class InviteCodeInputHandler(
    private val inviteToken: MutableState<String>,
    private val inviteCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // The code is only editable when no invite token is present; keeps letters and digits, at most 32.
        if (inviteToken.value.isBlank()) {
            // Unicode letters pass too. "ab-12 cd" becomes "ab12cd", then only the first 32
            // characters stay.
            inviteCode.value = input
                .filter { it.isLetterOrDigit() }
                .take(32)
        }
    }
}
