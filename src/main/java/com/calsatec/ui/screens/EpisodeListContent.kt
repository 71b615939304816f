/*
 * Shows the episodes of one series as a single-choice list inside a lazy list, and writes the id
 * of the tapped episode into a state the caller owns. A row is tinted and its radio button is
 * checked when its id matches that state. The row for the current episode is disabled and greyed
 * out.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextTertiary

/**
 * Callers must pass a non-null series. A null value throws when the items are built.
 */
internal fun LazyListScope.EpisodeListContent(
    selectedSeries: UnifiedAppApi.RemoteVideoSeries?,
    currentEpisodeId: String,
    selectedEpisodeId: MutableState<String>
) {
    // Rows are keyed by episode id, so Compose keeps each row's identity when the list changes.
    // Lazy list keys must be unique, so repeated ids in one series would throw.
    items(
        items = selectedSeries!!.episodes,
        key = { it.id }
    ) { episode ->
        // The episode the video already belongs to cannot be chosen as the target
        val isCurrent = episode.id == currentEpisodeId
        // The row click and the radio click write the same state, so a tap anywhere on an enabled
        // row selects it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (episode.id == selectedEpisodeId.value) Purple700.copy(alpha = 0.18f) else CardBackground)
                .clickable(enabled = !isCurrent) { selectedEpisodeId.value = episode.id }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = episode.id == selectedEpisodeId.value,
                onClick = { if (!isCurrent) selectedEpisodeId.value = episode.id },
                enabled = !isCurrent
            )
            // The current episode gets a suffix on its name and a dimmer text colour.
            Text(
                text = episode.name + if (isCurrent) "（当前）" else "",
                color = if (isCurrent) TextTertiary else TextPrimary,
                fontSize = 12.sp
            )
        }
    }
}
