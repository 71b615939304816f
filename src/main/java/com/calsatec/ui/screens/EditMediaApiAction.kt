/*
 * Starts editing a config by setting the editor kind first, then the config being edited.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal fun EditMediaApiAction(
    currentKind: MediaApiKind,
    cfg: MediaApiDraft,
    editorKind: MutableState<MediaApiKind>,
    editingConfig: MutableState<MediaApiDraft?>
) {
    editorKind.value = currentKind
    editingConfig.value = cfg
}
