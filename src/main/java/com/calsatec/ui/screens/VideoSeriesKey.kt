/*
 * Maps a list index to items[index] and returns the wrapped key function's result as that item's
 * key.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

public class VideoSeriesKey(
  private val key: (UnifiedAppApi.RemoteVideoSeries) -> Any,
  private val items: List<UnifiedAppApi.RemoteVideoSeries>) : (Int) -> Any {
  override fun invoke(p1: Int) = key(items[p1])
}
