/*
 * Fills a lazy list with one entry per series in the library read from libraryState when invoked.
 * Each entry is drawn by a new SeriesTabItems built from the whole list, the given series and the
 * shared states, then invoked with that entry's index.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

internal class SeriesLazyRowContent(
    private val libraryState: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    private val series: UnifiedAppApi.RemoteVideoSeries?,
    private val seriesIdState: MutableState<String>,
    private val episodeIdState: MutableState<String>,
    private val scope: CoroutineScope,
    private val manager: PreferencesManager,
    private val messageState: MutableState<String>,
    private val pendingDeleteState: MutableState<Pair<String, Boolean>?>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        val library = libraryState.value
        // A null library gives zero items.
        val list = library?.series.orEmpty()
    // Keys are series ids, which Compose requires to be unique.
    listScope.items(
        count = list.size,
        key = { index -> list[index].id },
        contentType = { null },
        itemContent = { index -> with(SeriesTabItems(list, series, seriesIdState, episodeIdState, scope, manager, libraryState, messageState, pendingDeleteState)) { invoke(index) } }
    )
}
}
