/*
 * Callable that closes the discard confirmation by setting the shared candidate state to null;
 * calling it again changes nothing.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotVideoCandidate

internal class ClearDiscardingCandidateAction(
    private val discardingCandidate: MutableState<ShotVideoCandidate?>
) : () -> Unit {
    override fun invoke() {
        discardingCandidate.value = null
    }
}
