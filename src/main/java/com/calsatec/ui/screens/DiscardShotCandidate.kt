/*
 * Marks a candidate for discarding by writing the shot and candidate ids into shared state; the
 * repository is not called here.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot

private class DiscardShotCandidate(
    private val shot: StoryboardShot,
    private val discardingCandidate: MutableState<Pair<String, String>?>,
) : (ShotVideoCandidate) -> Unit {
    override fun invoke(candidate: ShotVideoCandidate) {
        // The pair holds the shot id first and the candidate id second, e.g. ("s1", "c2").
        discardingCandidate.value = shot.id to candidate.id
    }
}
