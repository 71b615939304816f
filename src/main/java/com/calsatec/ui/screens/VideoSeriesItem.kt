/*
 * Composable for one series button in a lazy row. It finds the series by index and highlights the
 * button when that series is selected. On click, it passes the series and the shared selection
 * state to VideoSeriesSelectAction. The button's content is the series name label.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.Purple700

public class VideoSeriesItem(
  private val items: List<UnifiedAppApi.RemoteVideoSeries>,
  private val selectedSeries: UnifiedAppApi.RemoteVideoSeries?,
  private val selectedSeriesId: MutableState<String>,
  private val currentEpisodeId: String,
  private val selectedEpisodeId: MutableState<String>) {
  @Composable
  operator fun invoke(p1: LazyItemScope, p2: Int) {
    val item = items[p2]
    OutlinedButton(
      onClick = VideoSeriesSelectAction(item, selectedSeriesId, currentEpisodeId, selectedEpisodeId),
      colors = ButtonDefaults.outlinedButtonColors(containerColor = if (item.id == (selectedSeries?.id)) Purple700.copy(alpha = 0.18f) else Color.Transparent),
      contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
      content = { SeriesNameLabel(item)(this) },
    )
  }
}
