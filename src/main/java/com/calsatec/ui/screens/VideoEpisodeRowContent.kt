/*
 * Fills a lazy list with one tab per episode of the series, followed by a trailing item for adding
 * an episode. Each tab is given its own select, rename and delete actions. Those actions share the
 * same state holders for the library, the series and episode ids, the message and the pending
 * deletion, so a change made from any tab shows up across the screen. The list reads the series
 * and the selected episode as passed in at construction.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi

import kotlinx.coroutines.CoroutineScope

internal class VideoEpisodeRowContent(
    private val series: UnifiedAppApi.RemoteVideoSeries?,
    private val selectedEpisode: UnifiedAppApi.RemoteVideoEpisode?,
    private val episodeIdState: MutableState<String>,
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val libraryState: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    private val seriesIdState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val pendingDeleteState: MutableState<Pair<String, Boolean>?>
) : (LazyListScope) -> Unit {
    override fun invoke(row: LazyListScope) {
        with(row) {
            // With a null series this list is empty, so only the add item appears. Keys are
            // episode ids, and Compose requires lazy list keys to be unique. A tab is marked
            // selected only when its id matches the selected episode, so a null selection marks
            // none. The label adds the entry count, for example "Intro (3)".
            items(series?.episodes ?: emptyList(), key = { it.id }, contentType = NullContentType) { episode ->
                TabItem(
                    text = "${episode.name} (${episode.entries.size})",
                    selected = episode.id == selectedEpisode?.id,
                    action = SelectEpisodeAction(episode, episodeIdState),
                    secondaryAction = RenameEpisodeAction(
                        scope,
                        prefsManager,
                        episode,
                        libraryState,
                        seriesIdState,
                        episodeIdState,
                        messageState
                    ),
                    danger = EpisodeDeleteAction(episode, pendingDeleteState)
                )
            }
            // The add item is always placed after all episode tabs. It is constructed and then
            // invoked right away with this item scope.
            item { AddEpisodeItem(
                series,
                scope,
                prefsManager,
                libraryState,
                seriesIdState,
                episodeIdState,
                messageState
            )(this) }
        }
    }
}
