/*
 * Resets the shared deleting-line target state to null and touches no other state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearDeletingLineTargetAction(
    private val deletingLineTarget: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        deletingLineTarget.value = null
    }
}
