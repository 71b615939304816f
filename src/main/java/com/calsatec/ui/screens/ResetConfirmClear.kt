/*
 * Cancels a pending clear confirmation without running it, resetting the stored action and the
 * prompt-clearing flag.
 */
package com.calsatec.ui.screens

internal class ResetConfirmClear(
    private val confirmClearAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    private val clearReferencesWithPrompt: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This is the same reset that ConfirmClearAction does after its action, minus the action.
        confirmClearAction.value = null
        clearReferencesWithPrompt.value = false
    }
}
