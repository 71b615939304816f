/*
 * Runs a deferred clear action, then resets the pending-confirmation state so the confirmation
 * closes.
 */
package com.calsatec.ui.screens

internal class ConfirmClearAction(
    private val action: () -> Unit,
    private val confirmClearAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    private val clearReferencesWithPrompt: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The action runs first; if it throws, the confirmation state below stays set.
        action.invoke()
        confirmClearAction.value = null
        clearReferencesWithPrompt.value = false
    }
}
