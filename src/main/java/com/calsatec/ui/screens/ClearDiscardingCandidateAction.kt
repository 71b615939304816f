/*
 * A no-argument callable that sets the shared Compose state holding the pending candidate pair
 * back to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ClearDiscardingCandidateAction(
    private val discardingCandidate: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        discardingCandidate.value = null
    }
}
