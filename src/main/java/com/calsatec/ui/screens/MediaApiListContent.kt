/*
 * Builds a lazy-list block with one MediaApiDraftListItem row per config. Each row gets its own
 * config plus the same active id, kind, preferences manager and shared states.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager

/**
 * Returns the block instead of emitting items directly, so the caller runs it inside a lazy list
 * scope. Config ids must be unique, because the lazy list throws on duplicate keys.
 */
internal fun MediaApiListContent(
    configs: List<MediaApiDraft>,
    currentId: String,
    currentKind: MediaApiKind,
    prefsManager: PreferencesManager,
    currentVideoId: MutableState<String>,
    currentAudioId: MutableState<String>,
    editorKind: MutableState<MediaApiKind>,
    editingConfig: MutableState<MediaApiDraft?>,
    pendingDelete: MutableState<PendingMediaApiDelete?>
): LazyListScope.() -> Unit = {
    // Items are keyed by config id so rows keep their state across list changes.
    items(
        count = configs.size,
        key = { index -> configs[index].id },
        contentType = { null }
    ) { index ->
        MediaApiDraftListItem(
            cfg = configs[index],
            currentId = currentId,
            currentKind = currentKind,
            prefsManager = prefsManager,
            currentVideoId = currentVideoId,
            currentAudioId = currentAudioId,
            editorKind = editorKind,
            editingConfig = editingConfig,
            pendingDelete = pendingDelete
        )
    }
}
