/*
 * Click handler that turns on the shared show-model-credits flag; it never turns it off.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShowModelCreditsAction(
    private val showModelCredits: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showModelCredits.value = true
    }
}
