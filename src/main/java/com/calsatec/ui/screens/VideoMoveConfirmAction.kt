/*
 * Confirm handler that calls onConfirm only when both a series and an episode are selected; if
 * either is null, the click does nothing.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

internal class VideoMoveConfirmAction(
  private val selectedSeries: UnifiedAppApi.RemoteVideoSeries?,
  private val selectedEpisode: UnifiedAppApi.RemoteVideoEpisode?,
  private val onConfirm: (UnifiedAppApi.RemoteVideoSeries, UnifiedAppApi.RemoteVideoEpisode) -> Unit) : () -> Unit {
  override fun invoke() {
    selectedSeries?.let {
      if (selectedEpisode != null) onConfirm(it, selectedEpisode)
    }
  }
}
