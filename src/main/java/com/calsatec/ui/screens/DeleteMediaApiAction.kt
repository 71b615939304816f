/*
 * Queues the config and its kind for deletion; nothing is removed here.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal fun DeleteMediaApiAction(
    currentKind: MediaApiKind,
    cfg: MediaApiDraft,
    pendingDelete: MutableState<PendingMediaApiDelete?>
) {
    pendingDelete.value = PendingMediaApiDelete(currentKind, cfg)
}
