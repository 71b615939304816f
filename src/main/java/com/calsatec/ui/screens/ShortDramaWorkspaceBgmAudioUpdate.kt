package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode

private class ShortDramaWorkspaceBgmAudioUpdate(
    private val imported: Pair<String, String>
) : Function1<DramaEpisode, DramaEpisode> {
    /**
     * imported is (url, name). Setting a BGM also turns on replacing the original audio.
     */
    override fun invoke(current: DramaEpisode): DramaEpisode = current.copy(bgmReplaceOriginalAudio = true, bgmUrl = imported.first, bgmName = imported.second)
}
