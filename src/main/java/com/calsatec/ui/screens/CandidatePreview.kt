/*
 * Pairs a storyboard shot with a video candidate as one value.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot

internal data class CandidatePreview(
    val shot: StoryboardShot,
    val candidate: ShotVideoCandidate,
)
