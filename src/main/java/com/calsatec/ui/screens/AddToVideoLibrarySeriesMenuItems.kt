/*
 * Renders one dropdown row per remote video series inside the menu's column, reading and writing
 * Compose states shared with the surrounding screen. The selected series is highlighted. Picking a
 * row changes the series, resets the episode to that series' first one, closes the menu and clears
 * any submit error.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.textPrimary

internal class AddToVideoLibrarySeriesMenuItems(
    private val series: List<UnifiedAppApi.RemoteVideoSeries>,
    private val selectedSeriesId: androidx.compose.runtime.MutableState<String>,
    private val selectedEpisodeId: androidx.compose.runtime.MutableState<String>,
    private val showSeriesMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val submitError: androidx.compose.runtime.MutableState<String>,
) : @Composable (androidx.compose.foundation.layout.ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: androidx.compose.foundation.layout.ColumnScope) {
                        // An empty series list renders no rows, leaving the menu blank.
                        series.forEach { item ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = item.name,
                                        color = if (item.id == selectedSeriesId.value) accentGreen else textPrimary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                },
                                onClick = {
                                    selectedSeriesId.value = item.id
                                    selectedEpisodeId.value = item.episodes.firstOrNull()?.id ?: ""
                                    showSeriesMenu.value = false
                                    submitError.value = ""
                                },
                            )
                        }
    }
}
