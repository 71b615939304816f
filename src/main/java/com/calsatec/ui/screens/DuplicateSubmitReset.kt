/*
 * Closes the duplicate-submit dialog and clears the stored last-submit time, so the next
 * submission is not treated as a repeat.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class DuplicateSubmitReset(
    private val showDuplicateSubmitDialog: MutableState<Boolean>,
    private val lastSubmitTimeMs: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        showDuplicateSubmitDialog.value = false
        // Zero marks that no earlier submit time is recorded.
        lastSubmitTimeMs.value = 0L
    }
}
