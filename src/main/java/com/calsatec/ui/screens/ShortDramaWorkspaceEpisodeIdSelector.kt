package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode

// Key for episode list items.
private object ShortDramaWorkspaceEpisodeIdSelector : (DramaEpisode) -> Any {
    /**
     * The episode id keys each list item, so ids must be unique and stable.
     */
    override fun invoke(it: DramaEpisode): Any = it.id
}
