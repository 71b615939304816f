/*
 * Renders one series tab per lazy-list index. It reads the series at that index and gives TabItem
 * four things: the name, whether the series matches the current one, and callbacks for selecting,
 * renaming and requesting deletion. All three callbacks are built over the same shared states.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi.RemoteVideoLibrary
import com.calsatec.data.UnifiedAppApi.RemoteVideoSeries
import kotlinx.coroutines.CoroutineScope

class SeriesTabItems(
    private val items: List<RemoteVideoSeries>,
    private val series: RemoteVideoSeries?,
    private val seriesIdState: MutableState<String>,
    private val episodeIdState: MutableState<String>,
    private val scope: CoroutineScope,
    private val manager: PreferencesManager,
    private val libraryState: MutableState<RemoteVideoLibrary?>,
    private val messageState: MutableState<String>,
    private val pendingDeleteState: MutableState<Pair<String, Boolean>?>
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        TabItem(
            item.name,
            (item.id == series?.id),
            SelectSeriesAction(item, seriesIdState, episodeIdState),
            RenameSeriesAction(scope, manager, item, libraryState, seriesIdState, episodeIdState, messageState),
            RequestDeleteAction(item, pendingDeleteState)
        )
    }
}
