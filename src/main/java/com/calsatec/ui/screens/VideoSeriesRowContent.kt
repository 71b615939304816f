/*
 * Fills a lazy list with one item per series. Each item is keyed by the series id, has a null
 * content type and is drawn by a VideoSeriesItem that shares the same selection state.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.calsatec.data.UnifiedAppApi

internal class VideoSeriesRowContent(private val series: List<UnifiedAppApi.RemoteVideoSeries>,
  private val selectedSeries: UnifiedAppApi.RemoteVideoSeries?,
  private val selectedSeriesId: MutableState<String>,
  private val currentEpisodeId: String,
  private val selectedEpisodeId: MutableState<String>) : (LazyListScope) -> Unit {
  override fun invoke(p1: LazyListScope) {
    // Compose requires lazy-list keys to be unique, so two series with the same id would make this
    // throw.
    p1.items(series.size, VideoSeriesKey(VideoSeriesIdSelector, series), VideoSeriesContentType(VideoSeriesNullKey, series),
        itemContent = { index -> VideoSeriesItem(series, selectedSeries, selectedSeriesId, currentEpisodeId, selectedEpisodeId)(this, index) })
  }
}
