/*
 * Maps a list index to items[index] and returns the wrapped contentType function's result for that
 * item.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

public class VideoSeriesContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<UnifiedAppApi.RemoteVideoSeries>) : (Int) -> Any? {
  override fun invoke(p1: Int) = contentType(items[p1])
}
