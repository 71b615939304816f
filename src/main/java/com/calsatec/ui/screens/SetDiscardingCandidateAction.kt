/*
 * Click handler that records its candidate as the one being discarded in shared Compose state,
 * overwriting any earlier value.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotVideoCandidate

private class SetDiscardingCandidateAction(
    private val candidate: ShotVideoCandidate,
    private val discardingCandidate: MutableState<ShotVideoCandidate?>,
) : () -> Unit {
    override fun invoke() {
        discardingCandidate.value = candidate
    }
}
