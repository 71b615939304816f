/*
 * Function object that returns a series' id, typed as Any so it can serve as a key selector.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

internal object VideoSeriesIdSelector : (UnifiedAppApi.RemoteVideoSeries) -> Any {
  override fun invoke(p1: UnifiedAppApi.RemoteVideoSeries) = p1.id
}
