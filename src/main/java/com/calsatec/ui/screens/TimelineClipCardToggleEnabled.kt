/*
 * Sends the opposite of the held clip's enabled flag to the callback without changing the clip
 * here.
 */
package com.calsatec.ui.screens

import com.calsatec.model.EpisodeTimelineClip

internal class TimelineClipCardToggleEnabled(
    private val onEnabledChanged: (Boolean) -> Unit,
    private val clip: EpisodeTimelineClip
) : () -> Unit {
    override fun invoke() {
        onEnabledChanged(!clip.enabled)
    }
}
