/*
 * Click handler that writes the captured episode's id into the selected-episode state, but only
 * when isCurrent is false; otherwise it does nothing.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.UnifiedAppApi

internal class EpisodeCurrentSelectAction(private val isCurrent: Boolean,
    private val item: UnifiedAppApi.RemoteVideoEpisode,
    private val selectedEpisodeId: MutableState<String>) : () -> Unit {
  override fun invoke() {
    if (!isCurrent) setMoveTargetEpisodeId(selectedEpisodeId, item.id)
  }
}
