package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.UnifiedAppApi

internal class VideoSeriesSelectAction(
  private val item: UnifiedAppApi.RemoteVideoSeries,
  private val selectedSeriesId: MutableState<String>,
  private val currentEpisodeId: String,
  private val selectedEpisodeId: MutableState<String>) : () -> Unit {
  override fun invoke() {
    setMoveTargetSeriesId(selectedSeriesId, item.id)
    // Preselect the first episode other than the current one, else the first episode of the series.
    val otherEpisode = item.episodes.firstOrNull { it.id != currentEpisodeId }
    // Example: episodes [a, b] with current a selects b; with only a, selects a; with none, an
    // empty id.
    setMoveTargetEpisodeId(selectedEpisodeId, otherEpisode?.id ?: (item.episodes.firstOrNull()?.id ?: ""))
  }
}
