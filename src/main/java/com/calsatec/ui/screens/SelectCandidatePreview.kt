/*
 * Opens a candidate preview by storing the shot together with that candidate in shared state; each
 * call replaces whatever preview was stored before.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot

internal class SelectCandidatePreview(
    private val shot: StoryboardShot,
    private val preview: MutableState<CandidatePreview?>,
) : (ShotVideoCandidate) -> Unit {
    override fun invoke(candidate: ShotVideoCandidate) {
        preview.value = CandidatePreview(shot, candidate)
    }
}
