/*
 * Composable menu content that emits one DropdownMenuItem per episode of the given series. Each
 * item gets an EpisodeItemLabel and an EpisodeItemSelect click handler, and all of them share the
 * same selection, menu and error states.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

internal class EpisodeMenuItems(
    private val series: UnifiedAppApi.RemoteVideoSeries?,
    private val selectedEpisodeId: MutableState<String>,
    private val showEpisodeMenu: MutableState<Boolean>,
    private val submitError: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A null series yields no rows rather than failing.
        for (episode in series?.episodes ?: emptyList()) {
            DropdownMenuItem(
                text = { EpisodeItemLabel(episode, selectedEpisodeId)() },
                onClick = EpisodeItemSelect(episode, selectedEpisodeId, showEpisodeMenu, submitError),
            )
        }
    }
}
