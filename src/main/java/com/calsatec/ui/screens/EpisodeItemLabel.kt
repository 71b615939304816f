/*
 * Composable label for one episode row that shows the episode name on a single ellipsized line,
 * colored by whether its id matches the selected id.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.textPrimary

internal class EpisodeItemLabel(
    private val item: UnifiedAppApi.RemoteVideoEpisode,
    private val selectedEpisodeId: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The currently selected episode is highlighted.
        Text(
            text = item.name,
            color = if (item.id == selectedEpisodeId.value) accentGreen else textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
