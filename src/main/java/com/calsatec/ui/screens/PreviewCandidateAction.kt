/*
 * Click handler that writes its captured candidate into the nullable preview state, replacing
 * whatever candidate it held before.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotVideoCandidate

private class PreviewCandidateAction(
    private val candidate: ShotVideoCandidate,
    private val candidatePreview: MutableState<ShotVideoCandidate?>,
) : () -> Unit {
    override fun invoke() {
        candidatePreview.value = candidate
    }
}
