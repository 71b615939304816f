/*
 * Back handling for the credits screen. On the "余额" page it dismisses. From any other page it
 * returns to "余额" and clears the error.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class CreditsBackAction(
    private val onDismiss: () -> Unit,
    private val page: MutableState<String>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (page.value == "余额") {
            onDismiss()
        } else {
            page.value = "余额"
            error.value = ""
        }
    }
}
