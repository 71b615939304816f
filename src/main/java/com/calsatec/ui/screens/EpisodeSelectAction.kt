/*
 * Click handler that writes the captured episode's id into the selected-episode state, with no
 * check against isCurrent.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.UnifiedAppApi

internal class EpisodeSelectAction(private val item: UnifiedAppApi.RemoteVideoEpisode, private
    val selectedEpisodeId: MutableState<String>) : () -> Unit {
  override fun invoke() {
    setMoveTargetEpisodeId(selectedEpisodeId, item.id)
  }
}
