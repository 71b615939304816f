/*
 * Lets the user pick a destination series and episode for a library entry in an AlertDialog, then
 * passes both to onConfirm. The selection is held as two id strings. Each recomposition resolves
 * those ids back to objects from library.series, so an id that is not in the library yields null
 * and keeps 移动到此 disabled. A one-time LaunchedEffect preselects the entry's current series through
 * VideoSeriesSelectAction. The series row and episode list write the same two states through the
 * helpers they are handed.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.data.UnifiedAppApi

/**
 * These setter values write the given string into the state as is, for the helpers that take a
 * setter as a parameter.
 */
internal val setMoveTargetSeriesId: (MutableState<String>, String) -> Unit = { state, value -> state.value = value }
internal val setMoveTargetEpisodeId: (MutableState<String>, String) -> Unit = { state, value -> state.value = value }

/**
 * Picks the series and episode an entry moves to. It opens on the entry's own series with its
 * first other episode chosen; the entry's current episode cannot be chosen.
 */
@Composable
internal fun VideoMoveDialog(
    library: UnifiedAppApi.RemoteVideoLibrary?,
    currentSeriesId: String,
    currentEpisodeId: String,
    onDismiss: () -> Unit,
    onConfirm: (UnifiedAppApi.RemoteVideoSeries, UnifiedAppApi.RemoteVideoEpisode) -> Unit,
) {
    // A null library gives an empty series list, which means no chips, no episode list, and a
    // confirm button that stays disabled.
    val series = library?.series.orEmpty()
    val selectedSeriesId = remember { mutableStateOf("") }
    val selectedEpisodeId = remember { mutableStateOf("") }
    // Keyed on Unit, so this runs once when the dialog enters composition; if the current series
    // is not in the library, nothing is preselected.
    LaunchedEffect(Unit) {
        series.firstOrNull { it.id == currentSeriesId }?.let { VideoSeriesSelectAction(it, selectedSeriesId, currentEpisodeId, selectedEpisodeId)() }
    }
    val selectedSeries = series.firstOrNull { it.id == selectedSeriesId.value }
    // Resolved again on every recomposition, so an episode id that is not in the chosen series
    // leaves this null.
    val selectedEpisode = selectedSeries?.episodes?.firstOrNull { it.id == selectedEpisodeId.value }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("移动到") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), content = VideoSeriesRowContent(series, selectedSeries, selectedSeriesId, currentEpisodeId, selectedEpisodeId))
                // The episode list is shown only once a series resolves, and the current episode
                // is passed along so it cannot be picked.
                if (selectedSeries != null) {
                    LazyColumn(Modifier.heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        EpisodeListContent(selectedSeries, currentEpisodeId, selectedEpisodeId)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = VideoMoveConfirmAction(selectedSeries, selectedEpisode, onConfirm), enabled = selectedEpisode != null) { Text("移动到此") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
