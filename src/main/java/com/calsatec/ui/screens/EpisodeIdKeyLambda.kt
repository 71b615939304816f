/*
 * Function object that maps an episode to its id, returned as Any.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

private object EpisodeIdKeyLambda : (UnifiedAppApi.RemoteVideoEpisode) -> Any {
    override fun invoke(episode: UnifiedAppApi.RemoteVideoEpisode): Any {
        return episode.id
    }
}
