/*
 * Function object that returns an episode's id, typed as Any.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

internal object EpisodeIdSelector : (UnifiedAppApi.RemoteVideoEpisode) -> Any {
  override fun invoke(p1: UnifiedAppApi.RemoteVideoEpisode) = p1.id
}
