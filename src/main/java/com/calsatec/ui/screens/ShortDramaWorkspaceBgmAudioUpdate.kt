package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode

internal class ShortDramaWorkspaceBgmAudioUpdate(
    private val imported: Pair<String, String>
) : Function1<DramaEpisode, DramaEpisode> {
    /**
     * imported is (path, name). Setting a BGM also turns the background music on.
     */
    override fun invoke(current: DramaEpisode): DramaEpisode = current.copy(bgmEnabled = true, bgmPath = imported.first, bgmName = imported.second)
}
