package com.calsatec.ui.screens

import com.calsatec.model.EpisodeTimelineClip

// List key for a clip: its id, or the shot id when the id is blank.
private object ClipKeySelector : (Int, EpisodeTimelineClip) -> Any {
    /**
     * The index is ignored, so keys stay stable when clips reorder.
     */
    override fun invoke(index: Int, clip: EpisodeTimelineClip): Any = clip.id.ifBlank { clip.shotId }
}
