/*
 * Supplies the rows of a Compose lazy list for one episode's video entries and a helper that
 * switches multi-select mode. VideoEntriesList is a function object that the list calls with its
 * LazyListScope; it emits one VideoEntryRow per entry. Each row's callbacks write to MutableState
 * holders shared with the enclosing screen, such as the preview, rename, move, delete, message and
 * selection states, so acting on a request is left to whoever observes those states. The selection
 * set is shared with toggleMultiSelectMode.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

// Switches multi-select mode on or off; leaving it clears the current selection.
internal fun toggleMultiSelectMode(
    multiSelectMode: MutableState<Boolean>,
    selectedEntryIds: MutableState<Set<String>>,
) {
    multiSelectMode.value = !multiSelectMode.value
    // This reads the value already flipped on the line above, so the selection is cleared only
    // when the mode is being turned off.
    if (!multiSelectMode.value) selectedEntryIds.value = emptySet()
}

/**
 * Because it implements (LazyListScope) -> Unit, an instance can be passed wherever lazy-list
 * content is expected.
 */
internal class VideoEntriesList(
    private val episode: UnifiedAppApi.RemoteVideoEpisode?,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val selectedEntryIds: MutableState<Set<String>>,
    private val multiSelectMode: MutableState<Boolean>,
    private val preview: MutableState<UnifiedAppApi.RemoteVideoEntry?>,
    private val renamingEntry: MutableState<UnifiedAppApi.RemoteVideoEntry?>,
    private val movingEntry: MutableState<UnifiedAppApi.RemoteVideoEntry?>,
    private val pendingDelete: MutableState<Pair<String, Boolean>?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
            // The episode must be non-null when this runs, or !! throws. Keying rows by entry id
            // ties each row's state to its entry, and Compose requires these ids to be unique.
            lazyColumn.items(items = episode!!.entries, key = { entry -> entry.id }) { entry ->
                VideoEntryRow(
                    entry = entry,
                    prefsManager = prefsManager,
                    context = context,
                    scope = scope,
                    isSelected = entry.id in selectedEntryIds.value,
                    isMultiSelectMode = multiSelectMode.value,
                    onToggleSelect = {
                        selectedEntryIds.value = if (entry.id in selectedEntryIds.value) {
                            // This builds a new set instead of changing the old one, so assigning
                            // it notifies observers. For example, {a, b} with a tapped becomes
                            // {b}.
                            selectedEntryIds.value - entry.id
                        } else {
                            selectedEntryIds.value + entry.id
                        }
                    },
                    onPreview = { preview.value = entry },
                    onRenameRequest = { renamingEntry.value = entry },
                    onMoveRequest = { movingEntry.value = entry },
                    onMessage = { message.value = it },
                    onDeleteRequest = { pendingDelete.value = entry.id to false },
                )
            }
        }
}
