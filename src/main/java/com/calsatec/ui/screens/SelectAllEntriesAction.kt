/*
 * Turns on multi-select mode and toggles between selecting every entry of the episode and
 * selecting none.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.UnifiedAppApi

internal class SelectAllEntriesAction(
    private val episode: UnifiedAppApi.RemoteVideoEpisode?,
    private val multiSelectModeState: MutableState<Boolean>,
    private val selectedEntryIdsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        multiSelectModeState.value = true
        // When the selection size equals the entry count, the selection is cleared: with 5 entries
        // and 5 selected the result is empty, but with 3 selected it becomes all 5 ids. A null
        // episode gives a null size, which never matches, and orEmpty then yields an empty set.
        selectedEntryIdsState.value = if (episode?.entries?.size == selectedEntryIdsState.value.size) {
            emptySet()
        } else {
            episode?.entries.orEmpty().map { it.id }.toSet()
        }
    }
}
