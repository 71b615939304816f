/*
 * Click handler for one episode row that stores its id as the selection, hides the episode menu
 * and resets submitError to an empty string.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

internal class EpisodeItemSelect(
    private val item: UnifiedAppApi.RemoteVideoEpisode,
    private val selectedEpisodeId: MutableState<String>,
    private val showEpisodeMenu: MutableState<Boolean>,
    private val submitError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedEpisodeId.value = item.id
        showEpisodeMenu.value = false
        submitError.value = ""
    }
}
